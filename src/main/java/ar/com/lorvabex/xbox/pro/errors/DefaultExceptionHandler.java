/*
 * Records crashes. uncaughtException renders the stack trace to a string and writes it to a
 * .stacktrace file under G.FILES_PATH, after lines with the Android version and phone model. It
 * then logs the trace and hands the exception to the handler saved at construction.
 */
package ar.com.lorvabex.xbox.pro.errors;

import ar.com.lorvabex.xbox.pro.util.LogInternal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler 
{
	 private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	 
	 // The constructor saves the default exception handler so it
	 //  can be called after the stack trace is written
	 public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler)
	 {
		 defaultExceptionHandler = pDefaultExceptionHandler;
	 }
	 
	 @Override
	 public void uncaughtException(Thread t, Throwable e)
	 {
		 final Writer result = new StringWriter();
		 final PrintWriter printWriter = new PrintWriter(result);
		 e.printStackTrace(printWriter);

		 try {
			 Random r = new Random();
			 // Draws 0 to 99998; with APP_VERSION "2.0" and 4821 the file becomes
			 // "2.0-4821.stacktrace".
			 int random = r.nextInt(99999);
			 
			 String filename = G.APP_VERSION + "-" + Integer.toString(random);
			 
			 LogInternal.log("Writing unhandled exception to: " + G.FILES_PATH + "/" + filename + ".stacktrace");

		     //create the stack trace file
			 BufferedWriter bos= new BufferedWriter(
					 new FileWriter(G.FILES_PATH + "/" + filename + ".stacktrace"));
		     //write the bytes in file
		     bos.write(G.ANDROID_VERSION + "\n");
		     bos.write(G.PHONE_MODEL + "\n");
		     bos.write(result.toString());

		     // close streams
		     bos.flush();
		     bos.close();

		 } catch (Exception ebos) {
			 // A failed write is only printed, so logging and delegation below still happen.
			 ebos.printStackTrace();
		 }

		 LogInternal.log(result.toString());
		 
		 // Delegating keeps the previous handler's behavior for the crashing thread.
		 defaultExceptionHandler.uncaughtException(t, e);
  	}
};
