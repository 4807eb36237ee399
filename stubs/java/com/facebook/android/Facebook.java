/*
 * Stand-in for the Facebook Android SDK client (a sign-in service that is not rebuilt here). It
 * keeps an access token and sends Graph API requests with it, to whatever answers for
 * graph.facebook.com.
 */
package com.facebook.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	static final String GRAPH_URL = "https://graph.facebook.com/";

	static final int SIGN_IN = 32665;

	private String accessToken;
	private long accessExpires;
	private Activity signingIn;

	/**
	 * The app id is ignored; the SDK keeps it and throws on a null one.
	 */
	public Facebook(String appId) {
	}

	void setSession(String token, long expires) {
		accessToken = token;
		accessExpires = expires;
	}

	String getAccessToken() {
		return accessToken;
	}

	long getAccessExpires() {
		return accessExpires;
	}

	/** A token that has not expired (0 = never expires). */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Opens the sign-in screen; its answer comes back through the activity's onActivityResult. */
	public void authorize(Activity activity) {
		signingIn = activity;
		activity.startActivityForResult(new Intent(activity, SignInActivity.class), SIGN_IN);
	}

	/** Takes the token that the sign-in screen hands back, and keeps it in the SessionStore. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode == SIGN_IN && resultCode == Activity.RESULT_OK && signingIn != null) {
			setSession(data.getStringExtra("access_token"), data.getLongExtra("expires", 0));
			SessionStore.save(this, signingIn);
		}
	}

	/** Sends params, with the access token and format=json, to the Graph API path; returns the reply. */
	public String request(String graphPath, Bundle params, String httpMethod) throws java.io.IOException {
		params.putString("format", "json");
		// Always added here; the SDK adds it only while isSessionValid().
		params.putString("access_token", accessToken);
		StringBuilder body = new StringBuilder();
		for (String key : params.keySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH_URL + graphPath).openConnection();
		connection.setRequestMethod(httpMethod);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		String reply = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return reply;
	}
}
