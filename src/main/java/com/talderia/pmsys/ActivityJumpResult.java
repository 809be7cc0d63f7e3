package com.talderia.pmsys;

/**
 * Request codes of the screens opened for a result.
 */
public enum ActivityJumpResult {
	Setting(1), DeviceManage(2), TestAll(3), FaultReset(4), SoundOff(5), ConfirmSelf(6), Search(7),
	Login(8), FireOn(9), FireCanel(10), ParmsSet(11);

	private final int value;

	ActivityJumpResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The request of that code, or null. */
	public static ActivityJumpResult GetActivityJumpResult(int value) {
		for (ActivityJumpResult result : values()) {
			if (result.value == value) {
				return result;
			}
		}
		return null;
	}
}
