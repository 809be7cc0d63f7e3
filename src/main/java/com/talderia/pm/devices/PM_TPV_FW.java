/*
 * Builds a device node with one three-phase voltage group, U1FA to U1FC under keys 1 to 3, and
 * overrides the fault check for that group.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

/** 电压检测功能模块，1通道三相电压 */
public class PM_TPV_FW extends DeviceNode {

	public PM_TPV_FW() {

		CHAttr chattr1 = new CHAttr(1, CHName.U1FA, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr2 = new CHAttr(2, CHName.U1FB, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr3 = new CHAttr(3, CHName.U1FC, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);

	}

	/**
	 * Only when all three phases are LOST does the node turn FAULT and each phase move from LOST
	 * to FAULT; a partial loss leaves everything as it is.
	 */
	@Override
	public void FaultCheck() {
		if (this.getCHAttr().get(1).chStat == CHStat.LOST
				&& this.getCHAttr().get(2).chStat == CHStat.LOST
				&& this.getCHAttr().get(3).chStat == CHStat.LOST) {

			this.pmStat = PMStat.FAULT;
			this.getCHAttr().get(1).chStat = CHStat.FAULT;
			this.getCHAttr().get(2).chStat = CHStat.FAULT;
			this.getCHAttr().get(3).chStat = CHStat.FAULT;

		}

	}

}
