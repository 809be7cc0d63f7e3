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
 * A device on the bus, addressed by (bus, address), with its register map. Reads and notifies
 * are built in sendBuf, writes in writeBuf.
 */
public abstract class Device {
	protected Map<String, Integer> mapParms = new ConcurrentHashMap<String, Integer>();
	protected byte[] sendBuf = new byte[1024];
	protected byte[] writeBuf = new byte[1024];
	private int busNo;
	private int address;
	private DeviceStat devStat = DeviceStat.Online;
	private int unansweredCnt;

	public abstract void Detection(boolean syncMode);

	public abstract void Version(boolean syncMode);

	public abstract void Reset(int addr, boolean syncMode);

	public abstract void RealTimeMonitor(boolean syncMode);

	public abstract void SetParms(String type, List<String> values, boolean syncMode);

	public abstract void ReadParms(String type, String action, boolean syncMode);

	protected abstract void RecvFrame(RecvResult result, int[] frameData);

	protected abstract IConfigure GetCfg();

	/** Takes the given keys, plus the named values that the configuration lists under devReadParms. */
	protected void initMapParms(Map<String, Integer> map) {
		for (String name : GetCfg().GetNodeChilds("devReadParms")) {
			map.put(name, 0);
		}
		mapParms = map;
	}

	public Map<String, Integer> getMapParms() {
		return mapParms;
	}

	protected String GetDeviceCfgNode(String nodeName, String attrName) {
		return GetCfg().GetNodeAttr(nodeName, attrName);
	}

	protected int GenReadFrameData(String hexAddr, String hexCount, Object reserved) {
		return MContext.Instance().getIProl().GenReadFrameData(hexAddr, hexCount, reserved, sendBuf);
	}

	protected int GenWriteFrameData(String hexAddr, List<String> hexValues, Object reserved) {
		return MContext.Instance().getIProl().GenWriteFrameData(hexAddr, hexValues, reserved, writeBuf);
	}

	protected int GenNotifyFrameData(String hexAddr, List<String> hexValues, Object reserved) {
		return MContext.Instance().getIProl().GenNotifyFrameData(hexAddr, hexValues, reserved, sendBuf);
	}

	/** Sends the first len bytes of buf to this device; syncMode waits for the reply or the timeout. */
	protected void SendFrame(byte[] buf, boolean syncMode, int len) {
		FrameLink.Instance().Send(busNo, address, buf, len, syncMode);
	}

	/** A reply arrived: the device is Online again. */
	public void Answered(int[] frameData) {
		unansweredCnt = 0;
		devStat = DeviceStat.Online;
		RecvFrame(RecvResult.Success, frameData);
	}

	/** No reply: after faultTestCnt requests in a row the device is Offline and told so. */
	public void NotAnswered() {
		unansweredCnt++;
		if (unansweredCnt >= MCFacade.Instance().GetAppCfgInt(AppCfgParms.FAULTCNT, 3)) {
			devStat = DeviceStat.Offline;
			RecvFrame(RecvResult.Fault, null);
		}
	}

	public void IncFaultNum(int busno, int address) {
		MCFacade.Instance().GetCTL().IncFaultNum(busno, address);
	}

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public DeviceStat getDevStat() {
		return devStat;
	}

	public void setDevStat(DeviceStat devStat) {
		this.devStat = devStat;
	}
}
