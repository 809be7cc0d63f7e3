/*
 * Builds a device node with a three-phase voltage group under keys 1 to 3 and a three-phase
 * current group under keys 7 to 9, leaving keys 4 to 6 empty. Its fault check reads only the
 * voltage keys.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

/** 电压电流检测功能模块，1通道三相电压1通道三相电流 */
public class PM_TPV_TPA_FW extends DeviceNode {

	public PM_TPV_TPA_FW() {

		CHAttr chattr1 = new CHAttr(1, CHName.U1FA, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr2 = new CHAttr(2, CHName.U1FB, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr3 = new CHAttr(3, CHName.U1FC, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);

		// Current phases start at key 7, the same slots the other voltage-and-current nodes give
		// their currents.
		CHAttr chattr7 = new CHAttr(7, CHName.I1FA, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr8 = new CHAttr(8, CHName.I1FB, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr9 = new CHAttr(9, CHName.I1FC, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);

		this.getCHAttr().put(7, chattr7);
		this.getCHAttr().put(8, chattr8);
		this.getCHAttr().put(9, chattr9);

	}

	/**
	 * All three voltage phases must be LOST before the node and those phases become FAULT; the
	 * current channels never affect the result here.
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
