/*
 * Builds a device node with two voltage channels under keys 1 and 4, leaving keys 2 and 3 empty,
 * and overrides the fault check to judge each channel on its own.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

/** 电压检测功能模块，2通道单相电压，不互相自检 */
public class PM_2UPV extends DeviceNode {
	public PM_2UPV() {

		CHAttr chattr1 = new CHAttr(1, CHName.U1, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr4 = new CHAttr(4, CHName.U2, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(4, chattr4);
	}

	/**
	 * A single LOST channel is enough here: it turns the node FAULT and moves that one channel
	 * from LOST to FAULT.
	 */
	@Override
	public void FaultCheck() {
		if (this.getCHAttr().get(1).chStat == CHStat.LOST) {
			this.pmStat = PMStat.FAULT;
			this.getCHAttr().get(1).chStat = CHStat.FAULT;

		}

		if (this.getCHAttr().get(4).chStat == CHStat.LOST) {
			this.pmStat = PMStat.FAULT;
			this.getCHAttr().get(4).chStat = CHStat.FAULT;

		}
	}

}
