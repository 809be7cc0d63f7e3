package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The image-and-text button of the plain main layout.
 */
public class NewButton extends NewButton8c {

	public NewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
