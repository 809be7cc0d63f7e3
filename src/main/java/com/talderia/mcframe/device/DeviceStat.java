package com.talderia.mcframe.device;

/**
 * Link state of a polled device.
 */
public enum DeviceStat {
	Online, Offline
}
