/*
 * Status values for a device node; DeviceNode.fdmStat holds one and starts at NORMAL.
 */
package com.talderia.pm;

public enum FDMStat {
	NORMAL,DOORCLOSEFAIL,DOORFIREOPEN,DOOROPENED,DOORCLOSED,OFFLINE,MAGNETOMETERSHORT,MAGNETOMETERBREAK,DOORCLOSERSHORT,DOORCLOSERBREAK
}
