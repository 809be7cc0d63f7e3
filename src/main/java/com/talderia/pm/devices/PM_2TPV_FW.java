/*
 * Builds a device node holding six voltage channels in two groups of three, keys 1 to 3 and keys 4
 * to 6. It overrides the fault check to escalate any group whose channels are all LOST. The
 * constructor fills the channel map that FaultCheck later reads by key, so every key FaultCheck
 * reads must be registered here.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

/** 电压检测功能模块，2通道三相电压，不互相自检 */
public class PM_2TPV_FW extends DeviceNode {
	public PM_2TPV_FW() {

		CHAttr chattr1 = new CHAttr(1, CHName.U1FA, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr2 = new CHAttr(2, CHName.U1FB, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr3 = new CHAttr(3, CHName.U1FC, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);

		CHAttr chattr4 = new CHAttr(4, CHName.U2FA, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr5 = new CHAttr(5, CHName.U2FB, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr6 = new CHAttr(6, CHName.U2FC, CHType.VOLTAGE,
				CHStat.NORMAL, 0.0f);

		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);

		this.getCHAttr().put(4, chattr4);
		this.getCHAttr().put(5, chattr5);
		this.getCHAttr().put(6, chattr6);

	}

	/**
	 * Each group is tested on its own: only when all three of its channels are LOST does the node
	 * become FAULT, and those three channels are rewritten from LOST to FAULT.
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
		// Either group alone can set pmStat to FAULT, and nothing here sets it back.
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
