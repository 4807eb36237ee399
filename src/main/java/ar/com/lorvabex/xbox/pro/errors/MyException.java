/*
 * Checked exception that carries an integer error code next to its message, read back through
 * getiError.
 */
package ar.com.lorvabex.xbox.pro.errors;

public class MyException extends Exception {

	private static final long serialVersionUID = 6628549267479097546L;

	private int iError;
	
	public MyException (int iErr, String error) {
		super (error);
		iError = iErr;
	}
	
	public int getiError() {
		return iError;
	}
	
}
