package com.talderia.pmsys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pmsys.R;
import com.talderia.mcframe.MCFacade;

/**
 * Shows the host id and takes a registration key. The vendor's key check is not part of this
 * program: this screen stands in for the licence server and refuses every key, so haskey stays N.
 */
public class KeyInputActivity extends PanelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetPanel(R.layout.activity_input);
		((TextView) findViewById(R.id.textViewmessage)).setText("主机ID: "
				+ MCFacade.Instance().GetSysCfgAttr("guid", "value") + "\n请输入注册码");
		final EditText key = (EditText) findViewById(R.id.editTextinput);
		findViewById(R.id.buttonok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						key.getText().toString().trim().isEmpty() ? "请输入注册码" : "注册码错误",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
