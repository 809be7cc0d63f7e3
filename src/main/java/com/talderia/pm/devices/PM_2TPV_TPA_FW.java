/*
 * Builds a device node with six voltage channels under keys 1 to 6 and three current channels
 * under keys 7 to 9, and overrides the fault check for the voltage channels. FaultCheck reads the
 * channels the constructor registered and treats keys 1 to 3 and keys 4 to 6 as two separate
 * groups. It does not examine keys 7 to 9.
 */
package com.talderia.pm.devices;

import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

/** 电压电流检测功能模块，2通道三相电压1通道三相电流，不互相自检 */
public class PM_2TPV_TPA_FW extends DeviceNode {
	private static IConfigure cfg1;

	public PM_2TPV_TPA_FW() {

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

		CHAttr chattr7 = new CHAttr(7, CHName.I1, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr8 = new CHAttr(8, CHName.I2, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr9 = new CHAttr(9, CHName.I3, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);

		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);

		this.getCHAttr().put(4, chattr4);
		this.getCHAttr().put(5, chattr5);
		this.getCHAttr().put(6, chattr6);

		this.getCHAttr().put(7, chattr7);
		this.getCHAttr().put(8, chattr8);
		this.getCHAttr().put(9, chattr9);

	}

	/**
	 * A group escalates only when all three of its channels are LOST; for example, with channels 1
	 * and 2 LOST but 3 NORMAL, nothing changes. Once escalated, the channels hold FAULT rather
	 * than LOST, so a later call no longer matches them.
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
		// Checked independently of the first group, so either group can mark the node FAULT.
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
