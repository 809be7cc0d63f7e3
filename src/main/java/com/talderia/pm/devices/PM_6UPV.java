/*
 * Builds a device node with six voltage channels, U1 to U6 under keys 1 to 6, and overrides the
 * fault check to treat them as two groups of three. The constructor must register every key that
 * FaultCheck reads.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

/** 电压检测功能模块，6通道单相电压 */
public class PM_6UPV extends DeviceNode {
	public PM_6UPV() {

		CHAttr chattr1 = new CHAttr(1, CHName.U1, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr2 = new CHAttr(2, CHName.U2, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr3 = new CHAttr(3, CHName.U3, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);

		CHAttr chattr4 = new CHAttr(4, CHName.U4, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr5 = new CHAttr(5, CHName.U5, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr6 = new CHAttr(6, CHName.U6, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);
		this.getCHAttr().put(4, chattr4);
		this.getCHAttr().put(5, chattr5);
		this.getCHAttr().put(6, chattr6);

	}

	/**
	 * A group becomes FAULT only when all three of its channels are LOST; if even one channel is
	 * not LOST, the whole group and the node stay unchanged. On escalation the three channels move
	 * from LOST to FAULT.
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
		// This second group, keys 4 to 6, is judged independently of the first.
		if (this.getCHAttr().get(4).chStat == CHStat.LOST
				&& this.getCHAttr().get(5).chStat == CHStat.LOST
				&& this.getCHAttr().get(6).chStat == CHStat.LOST) {

			this.pmStat = PMStat.FAULT;
			this.getCHAttr().get(4).chStat = CHStat.FAULT;
			this.getCHAttr().get(5).chStat = CHStat.FAULT;
			this.getCHAttr().get(6).chStat = CHStat.FAULT;

		}
	}

}
