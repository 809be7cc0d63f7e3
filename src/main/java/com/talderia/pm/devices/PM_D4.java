/*
 * Builds a device node with twelve channels: voltages U1 to U6 under keys 1 to 6 and currents I1
 * to I6 under keys 7 to 12, all starting NORMAL at 0.0f. Its fault check covers only the voltage
 * keys, in two groups of three. The constructor sets up the current channels, but FaultCheck does
 * not read them.
 */
package com.talderia.pm.devices;

import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.PMStat;

public class PM_D4 extends DeviceNode {
	private static IConfigure cfg1;

	public PM_D4() {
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

		// Current channels continue the numbering after the voltages, so each channel has its own
		// key in the map.
		CHAttr chattr7 = new CHAttr(7, CHName.I1, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr8 = new CHAttr(8, CHName.I2, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr9 = new CHAttr(9, CHName.I3, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);

		CHAttr chattr10 = new CHAttr(10, CHName.I4, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr11 = new CHAttr(11, CHName.I5, CHType.CURRENT,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr12 = new CHAttr(12, CHName.I6, CHType.CURRENT,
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

		this.getCHAttr().put(10, chattr10);
		this.getCHAttr().put(11, chattr11);
		this.getCHAttr().put(12, chattr12);
	}

	/**
	 * A voltage group escalates only when all three of its channels are LOST: pmStat becomes FAULT
	 * and those three channels move to FAULT. For example, if keys 4, 5 and 6 are all LOST while
	 * keys 1 to 3 are NORMAL, the node is marked FAULT and only keys 4 to 6 change.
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
		// This group is tested even when the first group has already escalated, so both groups may
		// end up FAULT in one call.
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
