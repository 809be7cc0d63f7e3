/*
 * Reads the bus amount and auto-find setting from the system configuration through MCFacade and
 * wires four controls. The bus amount and auto-find change and save FDMSys.xml; brightness and
 * exit change nothing here and only set a result before closing.
 */
package com.talderia.pmsys;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.example.pmsys.R;
import com.talderia.mcframe.MCFacade;

/**
 * Settings that MainActivity acts on through the result: 0x08 after a new bus amount is saved, 2
 * to 7 for the brightness levels, 1 to leave the program. Auto-find is saved when ticked.
 */
public class SeniorManageActivity extends PanelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetPanel(R.layout.activity_senior_manage);
		final MCFacade mc = MCFacade.Instance();
		final EditText busAmount = (EditText) findViewById(R.id.editTextbusamount);
		busAmount.setText(mc.GetSysCfgNode("busAmount"));
		findViewById(R.id.buttonbusamount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = busAmount.getText().toString().trim();
				int max = Integer.parseInt(mc.GetSysCfgNode("busMax"));
				// Accepts 1 to 99 with no leading zero, capped by busMax read on each press: with
				// busMax 8, "08" and "9" are refused. An unchanged valid amount does nothing and
				// the screen stays open.
				if (!text.matches("[1-9]\\d?") || Integer.parseInt(text) > max) {
					Toast.makeText(getApplicationContext(), "总线数应为1到" + max, Toast.LENGTH_SHORT).show();
				} else if (!text.equals(mc.GetSysCfgNode("busAmount"))) {
					mc.SetSysCfgAttr("busAmount", text);
					mc.SaveSysCfg("FDMSys.xml");
					setResult(0x08);
					finish();
				}
			}
		});
		final SeekBar brightness = (SeekBar) findViewById(R.id.seekBarbrightness);
		findViewById(R.id.buttonbrightness).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Progress maps to result codes from 2 upward, e.g. progress 3 gives 5; the seek
				// bar's maximum bounds the range.
				setResult(2 + brightness.getProgress());
				finish();
			}
		});
		CheckBox autofind = (CheckBox) findViewById(R.id.checkBoxautofind);
		// Setting the initial state before the listener is attached keeps this load from rewriting
		// the file.
		autofind.setChecked("Y".equals(mc.GetSysCfgNode("autofind")));
		autofind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mc.SetSysCfgAttr("autofind", isChecked ? "Y" : "N");
				mc.SaveSysCfg("FDMSys.xml");
			}
		});
		findViewById(R.id.buttonexitapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});
	}
}
