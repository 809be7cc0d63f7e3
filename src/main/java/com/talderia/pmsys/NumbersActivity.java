/*
 * Builds the pad from KEYS when created and sends every key to Press, which edits the display's
 * text directly; the display is the only state. Only the confirm key ends the screen, and only
 * when the display is not empty.
 */
package com.talderia.pmsys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pmsys.R;

import java.util.Arrays;
import java.util.List;

/**
 * Number pad for extra text, a value with a trailing "C". It returns text the same way, with the
 * result code of the field named in extra temp (8 to 14, see FIELDS), or 1 without one.
 */
public class NumbersActivity extends PanelActivity {
	/**
	 * Order sets the result codes: index plus 8, so tvMaxU at index 2 returns 11.
	 */
	private static final List<String> FIELDS = Arrays.asList("tvSetedU", "tvSetedI", "tvMaxU", "tvMinU", "tvMaxI",
			"tvRateU", "tvRateI");
	/**
	 * Each inner array is one row of equal-width buttons; Press matches these labels, so both must
	 * change together.
	 */
	private static final String[][] KEYS = { { "1", "2", "3" }, { "4", "5", "6" }, { "7", "8", "9" },
			{ ".", "0", "←" }, { "清除", "确定" } };
	private TextView display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetPanel(R.layout.activity_list);
		display = (TextView) findViewById(R.id.textViewmessage);
		String text = getIntent().getStringExtra("text");
		// Drops the caller's trailing character, so "220.5C" shows as "220.5"; null or empty
		// starts blank.
		display.setText(text == null || text.isEmpty() ? "" : text.substring(0, text.length() - 1));
		LinearLayout pad = (LinearLayout) findViewById(R.id.linearlayout1);
		for (String[] keys : KEYS) {
			LinearLayout row = new LinearLayout(this);
			for (final String key : keys) {
				Button button = new Button(this);
				button.setText(key);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Press(key);
					}
				});
				row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			pad.addView(row);
		}
	}

	private void Press(String key) {
		String value = display.getText().toString();
		if (key.equals("清除")) {
			display.setText("");
		} else if (key.equals("←")) {
			display.setText(value.isEmpty() ? "" : value.substring(0, value.length() - 1));
		} else if (!key.equals("确定")) {
			// A second decimal point is ignored: "1.5" stays "1.5" when "." is pressed.
			display.setText(key.equals(".") && value.contains(".") ? value : value + key);
		} else if (value.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请输入数值", Toast.LENGTH_SHORT).show();
		} else {
			// Null or unlisted temp gives indexOf -1 and so result 1.
			int field = FIELDS.indexOf(getIntent().getStringExtra("temp"));
			setResult(field < 0 ? 1 : 8 + field, new Intent().putExtra("text", value + "C"));
			finish();
		}
	}
}
