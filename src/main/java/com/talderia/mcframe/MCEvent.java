package com.talderia.mcframe;

/**
 * A reply of a loop card, as posted to the handler given to MCFacade.SetReceiveDataHandler.
 */
public class MCEvent {
	public final int busNo;
	public final int[] frameData;

	public MCEvent(int busNo, int[] frameData) {
		this.busNo = busNo;
		this.frameData = frameData;
	}
}
