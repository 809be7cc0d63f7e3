/*
 * Base for text-only screens: ShowMessage loads the message layout, exit text included, and fills
 * in the given text.
 */
package com.talderia.pmsys;

import android.widget.TextView;

import com.example.pmsys.R;

/**
 * A screen that shows one text.
 */
public abstract class MessageActivity extends PanelActivity {

	protected void ShowMessage(String message) {
		SetPanel(R.layout.activity_message);
		((TextView) findViewById(R.id.textViewmessage)).setText(message);
	}
}
