/*
 * Holds one interaction job set by Reset, and Exec runs it on a new thread. The thread sends to
 * each bus in list order, using the bus number as the address too. It waits for each reply before
 * moving on, stops once the deadline has passed, and then calls Over with the result of each bus.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends one interaction to a list of loop cards (bus n, address n) on a thread of its own.
 */
public class LoopCardInterHost {
	private List<Integer> busNumbers = new ArrayList<Integer>();
	private ILoopCardInteraction interaction;
	private int timeout;
	private int id;

	public synchronized void Reset(List<Integer> busNumbers, ILoopCardInteraction interaction, int timeout, int id) {
		// Copied so that later changes to the caller's list do not reach the job.
		this.busNumbers = new ArrayList<Integer>(busNumbers);
		this.interaction = interaction;
		this.timeout = timeout;
		this.id = id;
	}

	public synchronized void Exec() {
		// Taken under the lock, so a Reset made while the thread runs changes the next Exec, not
		// this one.
		final List<Integer> buses = busNumbers;
		final ILoopCardInteraction li = interaction;
		final long deadline = System.currentTimeMillis() + timeout;
		if (li == null) {
			return;
		}
		new Thread("LoopCardInteraction " + id) {
			@Override
			public void run() {
				Map<Integer, Boolean> stat = new HashMap<Integer, Boolean>();
				byte[] buf = new byte[1024];
				for (int bus : buses) {
					if (System.currentTimeMillis() > deadline) {
						break;
					}
					int len = li.LoopCardTask(buf);
					// A task that builds no data (length 0) sends nothing, and that bus counts as
					// not accepted.
					int[] reply = len > 0 ? FrameLink.Instance().Send(bus, bus, buf, len, true) : null;
					boolean accepted = reply != null && li.Profiler(bus, bus, RecvResult.Success, reply);
					if (accepted) {
						li.Receiver(bus, bus, RecvResult.Success, reply);
					}
					stat.put(bus, accepted);
				}
				// Timed out when the deadline cut buses off or has passed; e.g. with 3 buses
				// stopped after 2, stat has 2 entries, so the flag is true.
				li.Over(stat.size() < buses.size() || System.currentTimeMillis() > deadline, stat);
			}
		}.start();
	}
}
