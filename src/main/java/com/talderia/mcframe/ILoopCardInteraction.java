package com.talderia.mcframe;

import com.talderia.mcframe.support.RecvResult;

import java.util.Map;

/**
 * One request sent to several loop cards by the LoopCardInterHost.
 */
public interface ILoopCardInteraction {
	/** Builds the frame data in sendBuf and returns its length. */
	int LoopCardTask(byte[] sendBuf);

	/** True when the reply is the one awaited; it then goes to Receiver. */
	boolean Profiler(int busNo, int address, RecvResult result, int[] frameData);

	void Receiver(int busNo, int address, RecvResult result, int[] frameData);

	/** Once every card answered or the time ran out; true per bus whose reply was accepted. */
	void Over(boolean isTimeOut, Map<Integer, Boolean> loopCardInterStat);
}
