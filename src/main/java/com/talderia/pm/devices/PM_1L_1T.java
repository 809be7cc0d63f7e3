/*
 * Defines a device node with electricity channel E1 under key 1 and temperature channel T1 under
 * key 4, both starting NORMAL at 0.0f.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;

public class PM_1L_1T extends DeviceNode {
	public PM_1L_1T() {

		CHAttr chattr1 = new CHAttr(1, CHName.E1, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);

		CHAttr chattr4 = new CHAttr(4, CHName.T1, CHType.TEMPERATURE,
				CHStat.NORMAL, 0.0f);

		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(4, chattr4);
	}
}
