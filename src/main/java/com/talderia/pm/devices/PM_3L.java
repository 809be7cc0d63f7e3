/*
 * Defines a device node with three electricity channels, E1 to E3, registered under keys 1 to 3 of
 * its channel map, each starting NORMAL at 0.0f. FaultCheck is not overridden.
 */
package com.talderia.pm.devices;

import com.talderia.pm.CHAttr;
import com.talderia.pm.CHName;
import com.talderia.pm.CHStat;
import com.talderia.pm.CHType;
import com.talderia.pm.DeviceNode;

public class PM_3L extends DeviceNode {
	public PM_3L() {

		CHAttr chattr1 = new CHAttr(1, CHName.E1, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr2 = new CHAttr(2, CHName.E2, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);
		CHAttr chattr3 = new CHAttr(3, CHName.E3, CHType.ELECTRICITY,
				CHStat.NORMAL, 0.0f);

		this.getCHAttr().put(1, chattr1);
		this.getCHAttr().put(2, chattr2);
		this.getCHAttr().put(3, chattr3);

	}

}
