package ar.com.lorvabex.xbox.pro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ar.com.lorvabex.xbox.pro.model.MyCookie;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class NetworkUtilities {

	private static Context ctx = null;

	private NetworkUtilities() {

	}

	public static void initialize(Context context) {
		ctx = context;
	}

	/**
	 * Copies each cookie's name, value, path, domain, comment, comment URL, expiry, ports and
	 * version into a MyCookie and passes the list to Utilities.saveCookies. A null store, or a
	 * store whose getCookies() is null, returns without saving anything.
	 */
	public static void serialize(CookieStore cookies) {

		if (cookies == null) {
			return;
		}
		if (cookies.getCookies() == null) {
			return;
		}

		ArrayList<MyCookie> myCookies = new ArrayList<MyCookie>();

		List<Cookie> cookieList = cookies.getCookies();

		for (int i = 0; i < cookieList.size(); i++) {
			MyCookie c = new MyCookie();
			c.name = cookieList.get(i).getName();
			c.comment = cookieList.get(i).getComment();
			c.path = cookieList.get(i).getPath();
			c.commenturl = cookieList.get(i).getCommentURL();
			c.domain = cookieList.get(i).getDomain();
			c.value = cookieList.get(i).getValue();
			c.expiry = cookieList.get(i).getExpiryDate();
			c.ports = cookieList.get(i).getPorts();
			c.version = cookieList.get(i).getVersion();
			myCookies.add(c);
		}

		Utilities.saveCookies(myCookies);
	}

	/**
	 * Always returns a non-null store, which is empty when Utilities.loadCookies returns null.
	 * Only name, value, path, domain, comment, version and expiry are copied back, so the ports
	 * and comment URL saved by serialize are not restored.
	 */
	public static CookieStore deserialize() {

		LogInternal.log("Deserializing cookies");

		CookieStore cookieStore = new BasicCookieStore();

		ArrayList<MyCookie> cookies = Utilities.loadCookies();
		LogInternal.log("Loaded Cookies");

		if (cookies == null) {
			return cookieStore;
		}

		for (int i = 0; i < cookies.size(); i++) {
			BasicClientCookie c = new BasicClientCookie(cookies.get(i).name,
					cookies.get(i).value);
			c.setPath(cookies.get(i).path);
			c.setDomain(cookies.get(i).domain);
			c.setComment(cookies.get(i).comment);
			c.setVersion(cookies.get(i).version);
			c.setExpiryDate(cookies.get(i).expiry);
			cookieStore.addCookie(c);
		}

		LogInternal.log("Deserialize: " + cookies.size() + " cookies");
		return cookieStore;
	}

	/**
	 * Needs ctx set by initialize. Returns "NO NETWORK" when there is no active network or when
	 * any exception occurs, including the NullPointerException from a null ctx.
	 */
	public static String networkType() {

		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null)
				return cm.getActiveNetworkInfo().getTypeName();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "NO NETWORK";
	}

	/**
	 * Like networkType, any exception, such as an unset ctx, yields false rather than propagating.
	 */
	public static boolean isOnline() {

		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null)
				return cm.getActiveNetworkInfo().isConnected();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Unlike the two methods above, this has no try block, so calling it before initialize throws.
	 * An active network that is not connected is treated as no network, so it returns true only
	 * for a connected TYPE_WIFI network.
	 */
	public static boolean onWifi() {

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ((ni != null) && (!ni.isConnected()))
			ni = null;

		return ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_WIFI));
	}

	/**
	 * String.valueOf turns a null argument into the text "null" before encoding. The catch falls
	 * back to the single-argument encode, which uses the platform default charset.
	 */
	public static String encode(Object x) {
		String s = null;
		try {
			s = URLEncoder.encode(String.valueOf(x), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			s = URLEncoder.encode(String.valueOf(x));
		}
		return s;
	}

	/**
	 * Builds an application/x-www-form-urlencoded body in the map's iteration order. For example,
	 * {a="1 2", b="x"} gives "a=1+2&b=x". A null or empty map gives "", and a null value is sent
	 * as "null".
	 */
	public static String post2_getPayload(Map<String, String> vars) {
		String msg = "";

		if (vars != null && !vars.isEmpty()) {
			StringBuilder encodedData = new StringBuilder();
			String val = null;
			for (String key : vars.keySet()) {
				val = vars.get(key);
				val = encode(val);
				encodedData.append(encode(key));
				encodedData.append('=');
				encodedData.append(val);
				encodedData.append('&');
			}
			// Drops the '&' appended after the last pair. The map is non-empty here, so at least
			// one '&' exists.
			encodedData.deleteCharAt(encodedData.length() - 1);
			msg = encodedData.toString();
		}

		return msg;
	}

	public static void close(final Closeable input) {
		if (input == null)
			return;

		// Flush first if the object offers a public flush() method
		try {
			// getMethod only finds public methods. A missing flush, or any failure while invoking
			// it, is swallowed so that close still runs.
			final Method m = input.getClass().getMethod("flush");
			m.invoke(input);
		} catch (final Exception ignored) {
		}

		try {
			input.close();
		} catch (final IOException ignored) {
		}
	}

	/**
	 * Decodes as UTF-8, falling back to the default charset. The stream is closed afterwards,
	 * because toString(Reader) closes the InputStreamReader wrapping it.
	 */
	public static String toString(final InputStream inputStream) {
		try {
			return toString(new InputStreamReader(inputStream, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			return toString(new InputStreamReader(inputStream));
		}
	}

	/**
	 * Reads one char at a time through a BufferedReader so that each read does not go to the
	 * underlying reader. An IOException is rethrown unchecked, and the reader passed in is closed
	 * whether or not reading succeeded.
	 */
	public static String toString(final Reader reader)
			throws RuntimeException {
		try {

			final Reader r;
			if (reader instanceof BufferedReader) {
				r = (BufferedReader) reader;
			} else {
				r = new BufferedReader(reader);
			}

			int c;
			final StringBuilder output = new StringBuilder();
			while ((c = r.read()) != -1) {
				output.append((char) c);
			}

			return output.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(reader);
		}
	}

	/**
	 * A null connection is ignored, and any Throwable from disconnect is swallowed.
	 */
	public static final void disconnect(final HttpURLConnection connection) {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (final Throwable ignored) {
			}
		}
	}
}
