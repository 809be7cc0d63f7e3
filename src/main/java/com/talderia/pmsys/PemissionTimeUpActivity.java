/*
 * Shows a fixed notice that the permission time has run out; it has no other action.
 */
package com.talderia.pmsys;

import android.os.Bundle;

public class PemissionTimeUpActivity extends MessageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShowMessage("授权时间已到, 请联系供应商");
	}
}
