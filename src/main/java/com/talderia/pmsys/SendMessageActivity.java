package com.talderia.pmsys;

import android.os.Bundle;
import android.os.Handler;

/**
 * Shows extra message while a test runs, then closes after three seconds so that the caller's
 * result arrives.
 */
public class SendMessageActivity extends MessageActivity {
	static final int TEST_MILLIS = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShowMessage(getIntent().getStringExtra("message"));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(1);
				finish();
			}
		}, TEST_MILLIS);
	}
}
