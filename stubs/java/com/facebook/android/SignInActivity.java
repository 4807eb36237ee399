/*
 * Stand-in for the Facebook sign-in screen (a sign-in service is not rebuilt here): it grants the
 * app a fresh access token at once and hands it back to the activity that asked.
 */
package com.facebook.android;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("access_token", "standin-" + UUID.randomUUID()).putExtra("expires", 0L));
		finish();
	}
}
