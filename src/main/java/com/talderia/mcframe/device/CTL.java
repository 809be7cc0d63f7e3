/*
 * The base of the controller board. Subclasses read the board and report each fault kind, and the
 * monitor calls Check after each ReadCTLStat. Check debounces each of the three faults with its
 * own counter, calling Exception while a fault is confirmed and DescFaultCnt once when a confirmed
 * fault clears. Every frame builder writes into the one shared sendBuf and returns the built
 * length for SendFrame.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.FrameLink;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.RecvResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The controller board: its register map, its outputs and the power and bus checks that the
 * monitor runs after each poll. Every frame is built in sendBuf.
 */
public abstract class CTL {
	public enum FaultType {
		MAINPWRFAULT, BATPWRFAULT, BUSFAULT
	}

	/**
	 * Replaced as a whole by initMapParms.
	 */
	protected Map<String, Integer> mapParms = new ConcurrentHashMap<String, Integer>();
	/**
	 * Shared by all three Gen methods: building a second frame before the first is sent overwrites
	 * it.
	 */
	protected byte[] sendBuf = new byte[1024];
	public boolean MainPWRFault;
	public boolean BatPWRFault;
	/**
	 * Each counter holds the number of polls in a row on which its fault has been seen, and is 0
	 * once that fault clears.
	 */
	protected int mainPowerFaultCnt;
	protected int batPowerFaultCnt;
	protected int busFaultCnt;
	private boolean busFault;

	public abstract IConfigure GetCfg();

	public abstract void RecvFrame(int busNo, int address, RecvResult result, int[] frameData);

	public abstract void ReadCTLStat(boolean IsSerThread);

	public abstract boolean MainPWRFault();

	public abstract boolean BatPWRFault();

	public abstract boolean BusFault();

	public abstract boolean GetConnectionState();

	protected abstract void Exception(FaultType f);

	protected abstract void DescFaultCnt(FaultType f);

	protected abstract void FaultLed(boolean on, boolean IsSerThread);

	protected abstract void Alarm(boolean on, boolean IsSerThread);

	protected abstract void CTLOtherCheck();

	public abstract void IncFaultNum(int busno, int address);

	public abstract void DescFaultNum(int busno, int address);

	public abstract int GetFaultNum(int busno);

	public abstract void ClearFaultNum();

	public abstract int GetAlarmNum(int busno);

	public abstract void ClearAlarmNum();

	public void CTLAlarm(boolean on, boolean IsSerThread) {
		Alarm(on, IsSerThread);
	}

	public void CTLFaultLed(boolean on, boolean IsSerThread) {
		FaultLed(on, IsSerThread);
	}

	protected void initMapParms(Map<String, Integer> map) {
		mapParms = map;
	}

	protected String GetDeviceCfgNode(String nodeName, String attrName) {
		return GetCfg().GetNodeAttr(nodeName, attrName);
	}

	protected int GenReadFrameData(String hexAddr, String hexCount, Object reserved) {
		return MContext.Instance().getIProl().GenReadFrameData(hexAddr, hexCount, reserved, sendBuf);
	}

	protected int GenWriteFrameData(String hexAddr, List<String> hexValues, Object reserved) {
		return MContext.Instance().getIProl().GenWriteFrameData(hexAddr, hexValues, reserved, sendBuf);
	}

	protected int GenNotifyFrameData(String hexAddr, List<String> hexValues, Object reserved) {
		return MContext.Instance().getIProl().GenNotifyFrameData(hexAddr, hexValues, reserved, sendBuf);
	}

	protected void SendFrame(int busNo, int address, byte[] buf, boolean IsSerThread, int len) {
		FrameLink.Instance().Send(busNo, address, buf, len, IsSerThread);
	}

	/**
	 * Runs after each poll of the board. A fault seen on faultTestCnt polls in a row is raised
	 * through Exception on every poll from then on; when it clears, DescFaultCnt is called once.
	 */
	public void Check() {
		// The number of polls in a row that confirms a fault; 3 when the setting is missing or not
		// a number.
		int confirm = MCFacade.Instance().GetAppCfgInt(AppCfgParms.FAULTCNT, 3);
		MainPWRFault = MainPWRFault();
		mainPowerFaultCnt = Count(MainPWRFault, mainPowerFaultCnt, confirm, FaultType.MAINPWRFAULT);
		BatPWRFault = BatPWRFault();
		batPowerFaultCnt = Count(BatPWRFault, batPowerFaultCnt, confirm, FaultType.BATPWRFAULT);
		busFault = BusFault();
		busFaultCnt = Count(busFault, busFaultCnt, confirm, FaultType.BUSFAULT);
		// Runs after the three power and bus checks on every poll.
		CTLOtherCheck();
	}

	/**
	 * With confirm 3: polls that report a fault give counts 1 and 2 with no call, then 3 and 4,
	 * each of which calls Exception. A clear poll then sees 4 ≥ 3, calls DescFaultCnt and returns
	 * 0. A fault on only two polls that then clears makes no call at all.
	 */
	private int Count(boolean fault, int cnt, int confirm, FaultType f) {
		if (fault) {
			if (++cnt >= confirm) {
				Exception(f);
			}
			return cnt;
		}
		if (cnt >= confirm) {
			DescFaultCnt(f);
		}
		return 0;
	}
}
