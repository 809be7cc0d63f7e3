/*
 * Defines a device node with three electricity channels under keys 1 to 3 and three temperature
 * channels under keys 4 to 6, all starting NORMAL at 0.0f. FaultCheck is not overridden.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;

public class PM_3L_3T extends DeviceNode {
	public PM_3L_3T() {

		CHAttr chattr1 = new CHAttr(1, CHName.E1, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr2 = new CHAttr(2, CHName.E2, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr3 = new CHAttr(3, CHName.E3, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);

		// Temperature channels take keys 4 to 6, the same slots PM_3T uses, while electricity
		// keeps keys 1 to 3.
		CHAttr chattr4 = new CHAttr(4, CHName.T1, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr5 = new CHAttr(5, CHName.T2, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr6 = new CHAttr(6, CHName.T3, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);

		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);

		this.getCHAttr().put(4, chattr4);
		this.getCHAttr().put(5, chattr5);
		this.getCHAttr().put(6, chattr6);

	}

}
