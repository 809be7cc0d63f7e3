package com.talderia.pmsys;

import android.util.Log;

import com.talderia.mcframe.MCFacade;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The serial printer on the port named by setting printerPort; text goes out in the printer's
 * Chinese encoding (GB2312).
 */
public class SerialPortPrinter {
	private static SerialPortPrinter printer;

	public static synchronized SerialPortPrinter getSerialPortPrinter() {
		if (printer == null) {
			printer = new SerialPortPrinter();
		}
		return printer;
	}

	public synchronized void Write(String text) {
		try (FileOutputStream port = new FileOutputStream(MCFacade.Instance().GetSysCfgNode("printerPort"), true)) {
			port.write(text.getBytes("GB2312"));
		} catch (IOException e) {
			Log.i("SerialPortPrinter", "printer not written: " + e);
		}
	}
}
