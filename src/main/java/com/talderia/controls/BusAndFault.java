package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.example.pmsys.R;

/**
 * A row of the bus list: its text, node total and fault count, and the bus (or group) number it
 * stands for.
 */
public class BusAndFault extends NewBusNoItem {
	private int busNo;

	public BusAndFault(Context context, AttributeSet attrs) {
		super(context, attrs);
		tvTotal = (TextView) findViewById(R.id.textviewtotal);
		setClickable(true);
	}

	public void SetBusNo(String text) {
		SetTextBusNo(text);
	}

	public void SetBusNo(int busNo) {
		this.busNo = busNo;
	}

	public int GetBusNo() {
		return busNo;
	}

	/** A count as NewBusNoItem shows it; any other text, such as "-", as it is. */
	@Override
	public void SetTextFault(String f) {
		if (f.matches("\\d+")) {
			super.SetTextFault(f);
		} else {
			tvFault.setText(f);
		}
	}

	public void SetTotal(String total) {
		tvTotal.setText(total);
	}
}
