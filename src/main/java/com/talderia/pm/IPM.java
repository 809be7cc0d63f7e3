/*
 * Contract for a power-monitoring device: status and channel-map queries, two boolean permission
 * queries and five commands that each take a flag.
 */
package com.talderia.pm;

import java.util.Map;

public interface IPM {
	PMStat getPMStat();
	Map<Integer, CHAttr> getCHAttr();
	boolean isAlarmAllowed();
	boolean isBuzzerAllowed();
	void SetCT(boolean flag);
	void ReadCT(boolean flag);
	void ReadAlarmRange(boolean flag);
	void SyncParms(boolean flag);
	void ResetFault(boolean flag);
	
}
