package com.talderia.pmsys;

import android.os.Bundle;
import android.os.Environment;

import com.talderia.mcframe.MCFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows the permission time that pemissionTime.txt holds and the host id; it changes nothing.
 */
public class PemissionActivity extends MessageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String time = "未设置";
		File file = new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt");
		try (FileInputStream fin = new FileInputStream(file)) {
			byte[] buffer = new byte[(int) file.length()];
			fin.read(buffer);
			if (buffer.length > 0) {
				time = new String(buffer, "UTF-8").trim();
			}
		} catch (IOException e) {
			// no permission time set
		}
		ShowMessage("授权时间: " + time + "\n主机ID: " + MCFacade.Instance().GetSysCfgAttr("guid", "value"));
	}
}
