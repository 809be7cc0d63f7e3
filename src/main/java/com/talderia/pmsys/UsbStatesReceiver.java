package com.talderia.pmsys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

/**
 * USB attach and detach for MainActivity: a detach shows the USB error line (what 0); an attach
 * reopens the board (what 3) and hides it (what 1).
 */
public class UsbStatesReceiver extends BroadcastReceiver {
	private final MainActivity mainActivity;

	public UsbStatesReceiver(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mainActivity.registerReceiver(this, filter);
	}

	public void unregisterReceiver() {
		mainActivity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
			mainActivity.showErrorHandler.sendEmptyMessage(0);
		} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
			mainActivity.showErrorHandler.sendEmptyMessage(3);
			mainActivity.showErrorHandler.sendEmptyMessage(1);
		}
	}
}
