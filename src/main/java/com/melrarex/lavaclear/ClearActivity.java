/*
 * The launcher activity: shows the ClearButton of activity_clear, starts its clear as soon as it
 * opens and lets the button drop its receivers when the activity goes. The button finishes it once
 * the freed memory has been shown.
 */
package com.melrarex.lavaclear;

import android.app.Activity;
import android.os.Bundle;

public class ClearActivity extends Activity {
	private ClearButton mClearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clear);
		mClearButton = findViewById(R.id.clear_button);
		mClearButton.starClear();
	}

	@Override
	protected void onDestroy() {
		mClearButton.unRegisterReceiver();
		super.onDestroy();
	}
}
