package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.talderia.mcframe.lib.USBHost;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the USB board (a device, not rebuilt): the controller at bus 31 address 254 and one
 * loop card per bus n at address n, with the nodes in the loop card's registers. It keeps a
 * register map of 16-bit words per (bus, address), answers every read from it, applies every write
 * and notify to it and lists them in writes, and answers nothing for what a run has unplugged.
 * It sits behind Robolectric's USB shadows and decodes the frames of
 * com.talderia.mcframe.lib.Protocol on its own: bus, address, start register (2 bytes), function
 * (3 read, else write), count (2 bytes), count words of data unless a read, sum checksum.
 */
public class UsbBoard {
	public final List<String> writes = new CopyOnWriteArrayList<String>();
	private final Map<Integer, Map<Integer, Integer>> registers = new ConcurrentHashMap<Integer, Map<Integer, Integer>>();
	private final Set<Integer> unplugged = ConcurrentHashMap.newKeySet();
	/** The board plugged in last; an earlier one (of an earlier run in this process) stops serving. */
	private static volatile UsbBoard current;

	/** Attaches the board to the USB manager, with permission granted, and starts serving. */
	public UsbBoard plugIn(Context context) {
		current = this;
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[] { usbInterface });
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		Thread serve = new Thread("UsbBoard") {
			@Override
			public void run() {
				Serve();
			}
		};
		serve.setDaemon(true);
		serve.start();
		return this;
	}

	public int get(int bus, int address, int register) {
		Integer value = Map(bus, address).get(register);
		return value == null ? 0 : value;
	}

	public void set(int bus, int address, int register, int value) {
		Map(bus, address).put(register, value & 0xFFFF);
	}

	/** A node of loop card bus: its MAC (two words from 0x800) and type (from 0x200). */
	public void setNode(int bus, int address, int mac, int typeId) {
		set(bus, bus, 0x800 + (address - 1) * 2, mac >> 16);
		set(bus, bus, 0x801 + (address - 1) * 2, mac);
		set(bus, bus, 0x200 + address - 1, typeId);
	}

	/** A node's state word (from 0xB00): bits 0-11 channel alarms, bit 15 not answering. */
	public void setState(int bus, int address, int state) {
		set(bus, bus, 0xB00 + address - 1, state);
	}

	/** A channel's measured value (from 0x2800, 12 a node) and its live value (from 0x1804, 16 a node). */
	public void setMeasure(int bus, int address, int channel, int value) {
		set(bus, bus, 0x2800 + (address - 1) * 12 + channel - 1, value);
		set(bus, bus, 0x1803 + (address - 1) * 16 + channel, value);
	}

	/** A node's parameter (from 0xC00, 12 a node): 1 CT, 3 rated U, 4 rated I, 6 max U, 7 min U, 8 max I. */
	public void setParm(int bus, int address, int offset, int value) {
		set(bus, bus, 0xC00 + (address - 1) * 12 + offset, value);
	}

	public void unplug(int bus, int address, boolean out) {
		if (out) {
			unplugged.add(bus << 8 | address);
		} else {
			unplugged.remove(bus << 8 | address);
		}
	}

	private Map<Integer, Integer> Map(int bus, int address) {
		return registers.computeIfAbsent(bus << 8 | address, k -> new ConcurrentHashMap<Integer, Integer>());
	}

	private void Serve() {
		UsbDeviceConnection connection = null;
		InputStream in = null;
		while (current == this) {
			try {
				if (USBHost.Instance().myDeviceConnection != connection) {
					connection = USBHost.Instance().myDeviceConnection;
					in = connection == null ? null : shadowOf(connection).getOutgoingDataStream();
				}
				if (in == null) {
					Thread.sleep(20);
					continue;
				}
				byte[] header = Read(in, 7, connection);
				int count = (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
				boolean read = (header[4] & 0xFF) == 3;
				byte[] rest = Read(in, (read ? 0 : count * 2) + 1, connection);
				byte[] reply = Answer(header, rest, read, count);
				if (reply != null) {
					Reply(connection, reply);
				}
			} catch (IOException e) {
				// the host's writing thread ended (Pipe broken): read on
				Sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private byte[] Answer(byte[] header, byte[] rest, boolean read, int count) {
		int sum = 0;
		for (byte b : header) {
			sum += b & 0xFF;
		}
		for (int i = 0; i < rest.length - 1; i++) {
			sum += rest[i] & 0xFF;
		}
		int bus = header[0] & 0xFF, address = header[1] & 0xFF;
		if ((byte) sum != rest[rest.length - 1] || unplugged.contains(bus << 8 | address)) {
			return null;
		}
		int start = (header[2] & 0xFF) << 8 | (header[3] & 0xFF);
		byte[] reply = new byte[8 + (read ? count * 2 : 0)];
		System.arraycopy(header, 0, reply, 0, 7);
		StringBuilder write = new StringBuilder(String.format("%d/%d %04X", bus, address, start));
		for (int i = 0; i < count; i++) {
			if (read) {
				int value = get(bus, address, start + i);
				reply[7 + i * 2] = (byte) (value >> 8);
				reply[8 + i * 2] = (byte) value;
			} else {
				int value = (rest[i * 2] & 0xFF) << 8 | (rest[i * 2 + 1] & 0xFF);
				set(bus, address, start + i, value);
				write.append(String.format(" %04X", value));
			}
		}
		if (!read) {
			writes.add(write.toString());
		}
		int replySum = 0;
		for (int i = 0; i < reply.length - 1; i++) {
			replySum += reply[i] & 0xFF;
		}
		reply[reply.length - 1] = (byte) replySum;
		return reply;
	}

	private static byte[] Read(InputStream in, int n, UsbDeviceConnection connection) throws IOException {
		byte[] buf = new byte[n];
		int got = 0;
		while (in.available() == 0) {
			if (USBHost.Instance().myDeviceConnection != connection) {
				throw new IOException("the host opened the board again");
			}
			// a pipe wakes its reader only once a second unless flushed; look sooner
			Sleep(1);
		}
		while (got < n) {
			int r = in.read(buf, got, n - got);
			if (r < 0) {
				throw new IOException("closed");
			}
			got += r;
		}
		return buf;
	}

	private static void Reply(UsbDeviceConnection connection, byte[] reply) {
		for (int tries = 0; tries < 50; tries++) {
			try {
				shadowOf(connection).writeIncomingData(reply);
				// wake the host's reader now rather than at its next one-second look
				Object listener = ReflectionHelpers.getField(shadowOf(connection), "dataListener");
				((PipedOutputStream) ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "this$0"),
						"incomingDataPipedOutputStream")).flush();
				return;
			} catch (RuntimeException | IOException e) {
				// the host has not started reading yet
				Sleep(10);
			}
		}
	}

	private static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
