package com.talderia.mcframe.lib;

import android.os.Handler;
import android.util.Log;

import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.RecvResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The request and reply exchange over USBHost. One thread sends the queued requests in turn and
 * waits up to faultTestInvl ms for each reply. A reply goes to the device of its (bus, address)
 * in the pool, and is posted as an MCEvent to the receive handler, or else to the controller; a
 * request without reply counts against its device.
 */
public class FrameLink {
	private static final FrameLink instance = new FrameLink();
	private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private final Protocol protocol = MContext.Instance().getIProl();
	private Thread worker;

	private static class Request {
		int busNo, address;
		byte[] frame;
		int[] reply;
		final CountDownLatch done = new CountDownLatch(1);
	}

	public static FrameLink Instance() {
		return instance;
	}

	/**
	 * Queues the frame data for (busNo, address). With syncMode it waits until the exchange is
	 * over and returns the reply's frame data, or null when none came.
	 */
	public int[] Send(int busNo, int address, byte[] frameData, int len, boolean syncMode) {
		Request r = new Request();
		r.busNo = busNo;
		r.address = address;
		r.frame = protocol.Wrap(busNo, address, frameData, len);
		synchronized (this) {
			if (Thread.currentThread() == worker) {
				Exchange(r);
				return r.reply;
			}
			if (worker == null) {
				worker = new Thread("FrameLink") {
					@Override
					public void run() {
						while (true) {
							try {
								Request next = requests.take();
								Exchange(next);
								next.done.countDown();
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				};
				worker.setDaemon(true);
				worker.start();
			}
		}
		requests.add(r);
		if (syncMode) {
			try {
				r.done.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return r.reply;
	}

	/** A whole frame read from the board. */
	public void Received(byte[] frame) {
		replies.add(frame);
	}

	private void Exchange(Request r) {
		replies.clear();
		if (MCFacade.Instance().IsDebug()) {
			Log.i("FrameLink", "send " + Hex(r.frame));
		}
		long deadline = System.currentTimeMillis()
				+ MCFacade.Instance().GetAppCfgInt(AppCfgParms.FAULTTESTINVL, 500);
		try {
			if (USBHost.Instance().Write(r.frame)) {
				long left;
				while ((left = deadline - System.currentTimeMillis()) > 0) {
					byte[] frame = replies.poll(left, TimeUnit.MILLISECONDS);
					if (frame != null && (frame[0] & 0xFF) == r.busNo && (frame[1] & 0xFF) == r.address) {
						r.reply = protocol.ParseReply(frame);
						if (r.reply != null) {
							Dispatch(r.busNo, r.address, r.reply);
							return;
						}
					}
				}
			}
			Dispatch(r.busNo, r.address, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			Log.e("FrameLink", "reply handling failed", e);
		}
	}

	private void Dispatch(int busNo, int address, int[] frameData) {
		Device dev = MCFacade.Instance().GetDevice(busNo, address);
		if (dev != null) {
			if (frameData == null) {
				dev.NotAnswered();
				return;
			}
			dev.Answered(frameData);
			Handler handler = MCFacade.Instance().GetReceiveDataHandler();
			if (handler != null) {
				handler.obtainMessage(0, new MCEvent(busNo, frameData)).sendToTarget();
			}
			return;
		}
		CTL ctl = MCFacade.Instance().GetCTL();
		if (ctl != null) {
			ctl.RecvFrame(busNo, address, frameData == null ? RecvResult.Fault : RecvResult.Success, frameData);
		}
	}

	private static String Hex(byte[] frame) {
		StringBuilder sb = new StringBuilder();
		for (byte b : frame) {
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString();
	}
}
