package com.talderia.mcframe.lib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * The USB-serial link to the board: the first attached USB device, its first interface, one bulk
 * endpoint each way. Frames go out with bulkTransfer; a thread reads the replies with a UsbRequest
 * on the IN endpoint, a header first and then the length it gives, and hands them to FrameLink.
 * The handler given to SetShowErrorHandler hears what 0 when a write fails and what 1 when
 * writing works again.
 */
public class USBHost {
	private static final USBHost instance = new USBHost();
	private static final int BAUD = 115200;
	public UsbManager myUsbManager;
	public UsbDevice myUsbDevice;
	public UsbDeviceConnection myDeviceConnection;
	private UsbInterface myInterface;
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	private Handler showErrorHandler;
	private Boolean writing;

	public static USBHost Instance() {
		return instance;
	}

	public void SetShowErrorHandler(Handler handler) {
		showErrorHandler = handler;
	}

	public void enumerateDevice() {
		myUsbDevice = null;
		for (UsbDevice device : myUsbManager.getDeviceList().values()) {
			myUsbDevice = device;
			break;
		}
	}

	public void findInterface() {
		myInterface = myUsbDevice != null && myUsbDevice.getInterfaceCount() > 0 ? myUsbDevice.getInterface(0) : null;
	}

	public void openDevice() {
		if (myInterface == null) {
			return;
		}
		UsbDeviceConnection connection = myUsbManager.openDevice(myUsbDevice);
		if (connection != null && connection.claimInterface(myInterface, true)) {
			myDeviceConnection = connection;
		}
	}

	/** Takes the bulk endpoints of the interface and starts reading from the board. */
	public void assignEndpoint() {
		if (myInterface == null || myDeviceConnection == null) {
			return;
		}
		for (int i = 0; i < myInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = myInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					epIn = ep;
				} else {
					epOut = ep;
				}
			}
		}
		if (epIn != null) {
			final UsbDeviceConnection connection = myDeviceConnection;
			Thread reader = new Thread("USBHost reader") {
				@Override
				public void run() {
					Read(connection);
				}
			};
			reader.setDaemon(true);
			reader.start();
		}
	}

	/** Line coding of the USB-serial bridge: 115200 baud, 8 data bits, no parity, 1 stop bit. */
	public void SetBaud() {
		if (myDeviceConnection != null) {
			byte[] coding = { (byte) BAUD, (byte) (BAUD >> 8), (byte) (BAUD >> 16), 0, 0, 0, 8 };
			myDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 1000);
		}
	}

	public synchronized boolean Write(byte[] frame) {
		boolean ok = myDeviceConnection != null && epOut != null
				&& myDeviceConnection.bulkTransfer(epOut, frame, frame.length, 1000) == frame.length;
		if (writing == null || writing != ok) {
			writing = ok;
			if (showErrorHandler != null) {
				showErrorHandler.sendEmptyMessage(ok ? 1 : 0);
			}
		}
		return ok;
	}

	private void Read(UsbDeviceConnection connection) {
		UsbRequest request = new UsbRequest();
		if (!request.initialize(connection, epIn)) {
			return;
		}
		while (connection == myDeviceConnection) {
			byte[] header = Fill(connection, request, Protocol.HEADER);
			byte[] rest = header == null ? null : Fill(connection, request, Protocol.ReplyDataLength(header) + 1);
			if (rest == null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			byte[] frame = new byte[header.length + rest.length];
			System.arraycopy(header, 0, frame, 0, header.length);
			System.arraycopy(rest, 0, frame, header.length, rest.length);
			FrameLink.Instance().Received(frame);
		}
		request.close();
	}

	private byte[] Fill(UsbDeviceConnection connection, UsbRequest request, int n) {
		ByteBuffer buffer = ByteBuffer.allocate(n);
		while (buffer.hasRemaining()) {
			if (!request.queue(buffer) || connection.requestWait() == null) {
				return null;
			}
		}
		return buffer.array();
	}
}
