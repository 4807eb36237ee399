/*
 * Performs HTTP GET and form POST requests with a fixed browser-like header set, sharing one
 * static cookie store between requests. The cookie-aware methods hand that store to each new
 * client and take the client's store back after the response, so cookies set by the server carry
 * into later calls. Cookies are loaded from and saved to storage through NetworkUtilities, and
 * validCookies decides whether a stored session is still usable by refetching shell data at most
 * once an hour. Most failures return null and set the shared Utilities.iError and Utilities.Error
 * fields, while PostData throws instead. Gzip-encoded bodies are decompressed by hand before being
 * returned as text.
 */
package ar.com.lorvabex.xbox.pro.network;

import android.text.Html;

import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.errors.MyException;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPGet {
	/**
	 * Session cookies shared by the cookie-aware requests; after a completed exchange the field is
	 * replaced by the client's store, and most failures set it to null, so readers must check for
	 * null as getCookie does.
	 */
	public static CookieStore Cookies;

	/**
	 * Status code and reason phrase of the last response seen by either GET method; PostData and
	 * getStream do not update them.
	 */
	public static int				LastStatus;
	public static String			LastStatusText;
	public static String			LastRedirect	= "";
	public static final int			PROTOCOL_ERROR	= 1;
	public static final int			IO_ERROR		= 1;

	/**
	 * Returns the value of the first cookie whose name matches ignoring case, or an empty string
	 * when there is no store or no match.
	 */
	public static String getCookie(String sCookie) {
		if ((Cookies == null) || (Cookies.getCookies() == null)) {
			return "";
		} else {
			List<Cookie> cookies = Cookies.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				if (cookies.get(i).getName().equalsIgnoreCase(sCookie)) {
					return cookies.get(i).getValue();
				}
			}
		}
		return "";
	}

	/**
	 * Reports whether a usable session exists. Utilities.iError is reset to 0 first so an earlier
	 * code is not read as this call's result. An empty in-memory store is reloaded from storage;
	 * with cookies present, cached shell data less than an hour old returns true at once, offline
	 * returns true with NO_NETWORK, and otherwise shell data is fetched and parsed. Every path
	 * that returns false sets WRONG_USER and clears credentials.
	 */
	public static boolean validCookies() {
		Utilities.iError = 0;
		if (Cookies == null || Cookies.getCookies().size() == 0) {
			Cookies = NetworkUtilities.deserialize();
		}
		if ((Cookies != null) && (Cookies.getCookies() != null) && (Cookies.getCookies().size() > 0)) {
			LogInternal.log("Hay Cookies");
			String processShelData = Utilities.getPreferenceString("processShellData", null);
			Date LastTime = new Date();
			LastTime.setTime(Utilities.getPreferenceLong("lastTimeValid", 0));
			Date Now = new Date();
			// Example: with cached shell data and lastTimeValid 45 minutes ago this returns true
			// without a request; at 60 minutes or more, or with no cached data, the refresh below
			// runs.
			if ((processShelData != null) && (Utilities.diffMinutes(LastTime, Now) < 60)) {
				// fui hace poco!!!
				LogInternal.log("FUI HACE POCO!!!! (1 hora)");
				return true;
			} else {
				// The timestamp is written before the offline check and the fetch, so the hour
				// restarts even when this attempt ends without fresh data.
				Utilities.setPreferenceLong("lastTimeValid", Now.getTime());
				// When offline the cookies are kept and reported valid, with error NO_NETWORK set
				// so callers can tell this case apart.
				if (!NetworkUtilities.isOnline()) {
					Utilities.iError = ErrorList.NO_NETWORK;
					return true;
				}
				LogInternal.log("NO FUI HACE POCO!!!! TENGO QUE IR");
				// The four cookie values are echoed as query parameters; a missing cookie adds an
				// empty value because getCookie returns an empty string for it.
				String sProfile = "https://live.xbox.com/Handlers/ShellData.ashx?culture=" + Utilities.getCountryCode();
				sProfile += "&XBXMChg=" + getCookie("XBXMChg");
				sProfile += "&XBXNChg=" + getCookie("XBXNChg");
				sProfile += "&XBXSPChg=" + getCookie("XBXSPChg");
				sProfile += "&XBXChg=" + getCookie("XBXChg");
				// Redirects are off and both timeouts are 10 seconds; a null or unexpected body
				// falls through to the failure path at the end of the method.
				String JSON = getStringURLWithCookies(sProfile, 10000, 10000, Utilities.getServerURL() + "/MyXbox", false);
				LogInternal.log("JSON: + "+JSON);
				// The body is accepted only when it begins with processShellData, that is, a
				// callback wrapper around a JSON object.
				if ((JSON != null) && (JSON.indexOf("processShellData") == 0)) {
					Gamer gamer;
					try {
						// Strips the wrapper: processShellData({"a":1}); becomes
						// processShellData{"a":1} after the two replacements, and the substring
						// from the first brace leaves {"a":1}.
						JSON = JSON.replace("({", "{").replace("});", "}");
						JSON = JSON.substring(JSON.indexOf("{"));
						// Any exception while parsing or saving, including a null Gamer from Gson,
						// is treated as a bad session rather than a network error.
						gamer = new Gson().fromJson(JSON, Gamer.class);
						Utilities.setPreferenceString("processShellData", JSON);
						Utilities.setPreferenceString("GamerTag", gamer.getGamerTag());
						LogInternal.log("VALIDCOOKIES:"+JSON);
						return true;
					} catch (Exception ex) {
						Utilities.iError = ErrorList.WRONG_USER;
						Utilities.clearCredentials(true);
						return false;
					}
				}
			}
		}
		// Reached with no cookies at all, or when the shell-data fetch returned null or a body
		// without the expected prefix.
		LogInternal.log("NO Hay Cookies");
		Utilities.iError = ErrorList.WRONG_USER;
		Utilities.clearCredentials(true);
		return false;
	}

	/**
	 * Replaces the in-memory store with the persisted one and reports whether it holds any cookie;
	 * the result of deserialize is dereferenced directly.
	 */
	public static boolean getCookies() {
		Cookies = NetworkUtilities.deserialize();
		return Cookies.getCookies().size() > 0;
	}

	public static void setCookies() {
		// Persists the current store, which may be null after a failed request.
		NetworkUtilities.serialize(Cookies);
	}

	/**
	 * Drops only the in-memory store; clearCookies also passes null to Utilities.saveCookies.
	 */
	public static void eraseCookies() {
		Cookies = null;
	}

	public static void clearCookies() {
		Cookies = null;
		LogInternal.log("estoy borrando en clearCookies");
		Utilities.saveCookies(null);
	}

	/**
	 * Converts HTML to plain text through Android's Html, so entities are decoded and tags
	 * removed; for example "a &amp; b" becomes "a & b".
	 */
	public static String HTMLDecode(String sHTML) {
		return Html.fromHtml(sHTML).toString();
	}

	/**
	 * Same as the two-argument form with no Referer.
	 */
	public static String getStringURLWithCookies(String url) {
		return getStringURLWithCookies(url, null);
	}

	/**
	 * Uses a 10 second connect timeout, a 30 second read timeout and follows redirects.
	 */
	public static String getStringURLWithCookies(String url, String sReferer) {
		return getStringURLWithCookies(url, 10000, 30000, sReferer, true);
	}

	public static String getStringURLWithCookies(String url, int cTimeOut, int iTimeOut) {
		return getStringURLWithCookies(url, cTimeOut, iTimeOut, null, true);
	}

	/**
	 * Fetches a URL as text while sending and updating the shared cookie store. Returns null on
	 * any failure or non-200 status; a completed request also records LastStatus and
	 * LastStatusText.
	 */
	public static String getStringURLWithCookies(String url, int cTimeOut, int iTimeOut, String sReferer, boolean Redirect) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, cTimeOut);
		HttpClientParams.setRedirecting(httpParameters, Redirect);
		HttpConnectionParams.setSoTimeout(httpParameters, iTimeOut);
		HttpProtocolParams.setVersion(httpParameters, org.apache.http.HttpVersion.HTTP_1_1);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(url);
		String result = null;
		// The shared store goes into this client so its cookies are sent, and is read back after
		// execute so cookies set by the response persist for later calls.
		httpclient.setCookieStore(Cookies);
		httpget.setHeader("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, application/json, text/javascript, */*");
		httpget.setHeader("Accept-Encoding", "gzip, deflate");
		httpget.setHeader("Accept-Language", Utilities.getCountryCode());
		httpget.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.3)");
		httpget.setHeader("Connection", "Keep-Alive");
		httpget.setHeader("Referer", sReferer);
		httpget.setHeader("x-requested-with", "XMLHttpRequest");
		LogInternal.log("URL: "+url);
		HttpResponse response;
		try {
			// Any failure here, such as a timeout or unknown host, discards the session cookies
			// and returns null with IO_ERROR.
			response = httpclient.execute(httpget);
		} catch (Exception e) {
			e.printStackTrace();
			Cookies = null;
			Utilities.iError = IO_ERROR;
			Utilities.Error = e.getLocalizedMessage();
			LogInternal.error(Utilities.Error);
			return null;
		}
		Cookies = httpclient.getCookieStore();
		LastStatus = response.getStatusLine().getStatusCode();
		LastStatusText = response.getStatusLine().getReasonPhrase();
		LogInternal.log(LastStatus + ":" + LastStatusText);
		// Only 200 yields a body; any other status, including a redirect when Redirect is false,
		// discards the cookies, shuts the client down and returns null, with the code left in
		// LastStatus.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity resEntity = response.getEntity();
			try {
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// The client does not decode compressed bodies itself, so a gzip Content-Encoding
				// is unwrapped here; any other encoding is read as-is by EntityUtils.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					InputStream instream = resEntity.getContent();
					InputStream instream2 = new GZIPInputStream(instream);
					result = convertStreamToString(instream2);
				} else {
					result = EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				Cookies = null;
				Utilities.iError = IO_ERROR;
				Utilities.Error = e.getLocalizedMessage();
				LogInternal.error(Utilities.Error);
				e.printStackTrace();
			}
		} else {
			Cookies = null;
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Same as the two-argument form with no Referer.
	 */
	public static String getStringURL(String url) {
		return getStringURL(url, null);
	}

	/**
	 * Uses a 60 second read timeout and follows redirects.
	 */
	public static String getStringURL(String url, String sReferer) {
		return getStringURL(url, 60000, sReferer, true);
	}

	
	/**
	 * Like getStringURLWithCookies but sends no cookies and never stores the response's cookies,
	 * with a fixed 20 second connect timeout. A non-200 status returns null without touching
	 * Cookies, yet a failed execute or body read still sets Cookies to null.
	 */
	public static String getStringURL(String url, int iTimeOut, String sReferer, boolean Redirect) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, iTimeOut);
		HttpClientParams.setRedirecting(httpParameters, Redirect);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(url);
		String result = null;
		httpget.setHeader("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, application/json, text/javascript, */*");
		httpget.setHeader("Accept-Encoding", "gzip, deflate");
		httpget.setHeader("Accept-Language", Utilities.getCountryCode());
		httpget.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.3)");
		httpget.setHeader("Connection", "Keep-Alive");
		httpget.setHeader("Referer", sReferer);
		httpget.setHeader("x-requested-with", "XMLHttpRequest");
		LogInternal.log("URL: "+url);
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
		} catch (Exception e) {
			e.printStackTrace();
			Cookies = null;
			Utilities.iError = IO_ERROR;
			Utilities.Error = e.getLocalizedMessage();
			LogInternal.error(Utilities.Error);
			return null;
		}
		LastStatus = response.getStatusLine().getStatusCode();
		LastStatusText = response.getStatusLine().getReasonPhrase();
		LogInternal.log(LastStatus + ":" + LastStatusText);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity resEntity = response.getEntity();
			try {
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					InputStream instream = resEntity.getContent();
					InputStream instream2 = new GZIPInputStream(instream);
					result = convertStreamToString(instream2);
				} else {
					result = EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				Cookies = null;
				Utilities.iError = IO_ERROR;
				Utilities.Error = e.getLocalizedMessage();
				LogInternal.error(Utilities.Error);
				e.printStackTrace();
			}
		} else {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	
	/**
	 * Same as the four-argument form with redirects followed.
	 */
	public static String PostData(String sURLPost, List<NameValuePair> values, String sReferer) throws ClientProtocolException, IOException, MyException {
		return PostData(sURLPost, values, sReferer, true);
	}

	/**
	 * Posts form fields as UTF-8 with the shared cookies, stores the response's cookies back and
	 * returns the body text, or null if reading the body fails.
	 */
	public static String PostData(String sURLPost, List<NameValuePair> values, String sReferer, boolean bRedirect) throws ClientProtocolException, IOException, MyException {
		String result = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		HttpClientParams.setRedirecting(httpParameters, bRedirect);
		HttpProtocolParams.setVersion(httpParameters, org.apache.http.HttpVersion.HTTP_1_1);
		// Turns off the Expect: 100-continue handshake so the form body goes out with the request
		// instead of after waiting for an interim response.
		HttpProtocolParams.setUseExpectContinue(httpParameters, false);
		

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		httpclient.setCookieStore(Cookies);
		HttpPost httppost = new HttpPost(sURLPost);
		HttpResponse response;

		httppost.setHeader("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, application/json, text/javascript, */*");
		httppost.setHeader("Accept-Encoding", "gzip, deflate");
		httppost.setHeader("Accept-Language", Utilities.getCountryCode());
		httppost.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.3)");
		httppost.setHeader("Connection", "Keep-Alive");
		httppost.setHeader("Referer", sReferer);
		httppost.setHeader("x-requested-with", "XMLHttpRequest");
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		LogInternal.error("URL: " + sURLPost);
		// With null values the POST is sent without a body.
		if (values != null) {
			httppost.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
		}
		// Unlike the GET methods, connection and protocol errors from execute propagate to the
		// caller.
		response = httpclient.execute(httppost);
		Cookies = httpclient.getCookieStore();
		// A non-200 status shuts the client down and throws MyException carrying the status code
		// and reason phrase; the stored cookies are kept in that case.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity resEntity = response.getEntity();
			try {
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					InputStream instream = resEntity.getContent();
					InputStream instream2 = new GZIPInputStream(instream);
					result = convertStreamToString(instream2);
				} else {
					result = EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				Cookies = null;
				Utilities.iError = IO_ERROR;
				Utilities.Error = e.getLocalizedMessage();
				LogInternal.error(Utilities.Error);
				e.printStackTrace();
			}
		} else {
			httpclient.getConnectionManager().shutdown();
			throw new MyException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}
		return result;
	}

	/**
	 * Posts option, data and JSON with install source, phone info, culture and the trimmed stored
	 * GamerTag as eight form fields; nothing is sent when no GamerTag is stored.
	 */
	public static void PostJSON(String option, String JSON, String data) {
		String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
		if (sGamerTag != null) {
			sGamerTag = sGamerTag.trim();
			String sURL = "http://www.gamerstats.example/XBOX/JSON/postJSON.aspx";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(Utilities.installedFrom)));
			nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
			nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
			nameValuePairs.add(new BasicNameValuePair("id", sGamerTag));
			nameValuePairs.add(new BasicNameValuePair("o", option));
			nameValuePairs.add(new BasicNameValuePair("data", data));
			nameValuePairs.add(new BasicNameValuePair("json", JSON));
			nameValuePairs.add(new BasicNameValuePair("culture", Utilities.getCountryCode()));
			try {
				// Redirects are off and no Referer is sent; the response text is discarded and any
				// exception is only printed, so the caller never learns of a failure.
				PostData(sURL, nameValuePairs, null, false).trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the whole stream as text with the platform charset. readLine drops line terminators,
	 * so "a\nb" comes back as "ab". A read error returns whatever was read so far with IO_ERROR
	 * set, and the stream is closed either way.
	 */
	static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception ex) {
			Utilities.iError = IO_ERROR;
			Utilities.Error = ex.getLocalizedMessage();
			LogInternal.error(Utilities.Error);
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
				Utilities.iError = IO_ERROR;
				Utilities.Error = ex.getLocalizedMessage();
				LogInternal.error(Utilities.Error);
			}
		}
		return sb.toString();
	}

	/**
	 * Opens a GET and returns the raw body stream for the caller to read and close, or null on
	 * failure or an empty entity.
	 */
	public static InputStream getStream(String url) {
		InputStream content = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		// A short 5 second connect timeout with a 240 second read timeout, suited to long
		// downloads.
		HttpConnectionParams.setSoTimeout(httpParameters, 240000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		String s = url.trim();

		HttpResponse response;
		try {
			LogInternal.error("GETTING STREAM");
			HttpGet httpget = new HttpGet(s);
			// Sends the shared cookies but does not store the response's cookies back.
			httpclient.setCookieStore(Cookies);
			response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					content = entity.getContent();
				}
			} else {
				// The HTTP status itself, such as 404, goes into Utilities.iError, so here iError
				// holds a status code rather than the IO_ERROR used for exceptions.
				Utilities.iError = response.getStatusLine().getStatusCode();
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			Utilities.iError = IO_ERROR;
			Utilities.Error = e.getLocalizedMessage();
			e.printStackTrace();
		}
		return content;
	}
}
