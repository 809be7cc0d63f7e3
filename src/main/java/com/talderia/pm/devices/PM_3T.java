/*
 * Defines a device node with three temperature channels, T1 to T3, stored under keys 4 to 6 rather
 * than 1 to 3, so the lower keys stay empty. FaultCheck is not overridden.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;

public class PM_3T extends DeviceNode {
	public PM_3T() {

		CHAttr chattr4 = new CHAttr(4, CHName.T1, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr5 = new CHAttr(5, CHName.T2, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr6 = new CHAttr(6, CHName.T3, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(4, chattr4);
		this.getCHAttr().put(5, chattr5);
		this.getCHAttr().put(6, chattr6);

	}

}
