/*
 * Channel status values; DeviceNode moves channels between NORMAL, ALARM and LOST.
 */
package com.talderia.pm;

public enum CHStat {
	NORMAL,ALARM,FAULT,LOST;
}
