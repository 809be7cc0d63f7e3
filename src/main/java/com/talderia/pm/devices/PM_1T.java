/*
 * Defines a device node with one temperature channel, T1, stored under key 4 of its channel map
 * rather than key 1.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;

public class PM_1T extends DeviceNode {
	public PM_1T() {
		CHAttr chattr4 = new CHAttr(4, CHName.T1, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(4, chattr4);
	}
}
