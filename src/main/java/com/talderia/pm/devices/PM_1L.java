/*
 * Defines a device node with a single electricity channel, E1, registered under key 1 of its
 * channel map.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;

public class PM_1L extends DeviceNode {
	public PM_1L() {

		CHAttr chattr1 = new CHAttr(1, CHName.E1, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);
		this.getCHAttr().put(1, chattr1);
	}
}
