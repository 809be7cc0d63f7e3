/*
 * Asks the user named in extra username for a password and compares it with Users.u.GetPassword
 * for that name. A match sets result 1 and closes the screen; an empty entry only prompts, and a
 * wrong one clears the field and reports the error. With extra isfirstload true the exit text is
 * hidden, so only a right password closes the screen through its own controls.
 */
package com.talderia.pmsys;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pmsys.R;
import com.talderia.pm.entities.Users;

/**
 * Password of the user in extra username ("sys" or "super"); result 1 when it is right. At the
 * first load (extra isfirstload) the screen cannot be left without logging in.
 */
public class LoginActivity extends PanelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetPanel(R.layout.activity_input);
		final String username = getIntent().getStringExtra("username");
		((TextView) findViewById(R.id.textViewmessage)).setText("用户 " + username + " 请输入密码");
		if (getIntent().getBooleanExtra("isfirstload", false)) {
			findViewById(R.id.textViewexit).setVisibility(View.INVISIBLE);
		}
		final EditText password = (EditText) findViewById(R.id.editTextinput);
		// Masks the typed characters; the shared input layout is also used for plain entry.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		findViewById(R.id.buttonok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = password.getText().toString();
				if (text.isEmpty()) {
					Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
				} else if (text.equals(Users.u.GetPassword(username))) {
					setResult(1);
					finish();
				} else {
					password.setText("");
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
