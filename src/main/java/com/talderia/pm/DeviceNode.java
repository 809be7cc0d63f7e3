/*
 * Holds one bus device's identity, channel table and status flags, and turns a parameter map read
 * from the device into status changes and stored exception events. SetStateAnalysis does the main
 * work. It reads the device's status word and counts consecutive disconnect readings against the
 * nodeFaultTestCnt setting. On the second alarm reading it walks the channel map, marks channels
 * ALARM or LOST and stores events through Save. The counters alarmcount and faultcount and the
 * field lastStatue persist between calls, so results depend on call order. ResetFaultCount and
 * ResetChAttrState bring back first-sighting behaviour.
 */
package com.talderia.pm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talderia.mcframe.MCFacade;
import com.talderia.pm.entities.ExceptionEvents;
import com.talderia.pm.entities.Linkage;
import com.talderia.pmsys.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttTopic;

public class DeviceNode {
	
	private int uiPosition;
	private int deviceNo;
	/**
	 * Only SetStateAnalysis moves it away from NORMAL, to ALARM or LOST, and only while it is
	 * still NORMAL, so the first abnormal kind seen sticks; nothing in this class sets it back.
	 */
	public PMStat pmStat = PMStat.NORMAL;
	private String position = "";
	private int busNo;
	private int index = 1;
	private int address;
	private int errorCount;
	/**
	 * Last status word accepted by SetStateAnalysis; a local of the same name inside that method's
	 * loop hides this field there.
	 */
	private int state = 0;
	/**
	 * Consecutive calls made while disconnect was true, compared against the nodeFaultTestCnt
	 * setting; zeroed by any call that runs with disconnect false and by ResetFaultCount.
	 */
	private int faultcount = 0;
	private long faultHappenTime = 0;
	public boolean hasfault = false;
	public boolean hasalarm = false;
	/**
	 * Set when faultcount first reaches the threshold, so the sensor-open event is stored only
	 * once; cleared by a call that runs with disconnect false.
	 */
	public boolean offline = false;
	private FDMStat fdmStat = FDMStat.NORMAL;
	private boolean linkageOn;
	public float v1;

	public float v2;
	public float v3;
	public float v4;
	public float v5;
	public float v6;
	public MqttTopic mtUpdate;
	private String type;
	private int typeID;
	private int groupNo;
	private String groupDesc = "";
	private String deviceDesc = "";
	public int version;
	private boolean closing;
	private Linkage linkage;
	private boolean fireon = false;
	private int macAddr = 0;
	/**
	 * At the start of each call it takes bit 0x8000 of the status word, unless already true; the
	 * end of SetStateAnalysis rewrites it from faultcount.
	 */
	private boolean disconnect;
	public boolean disconnectDraw = false;
	public boolean dataChange = false;
	/**
	 * Set true by SetStateAnalysis on alarm processing, on an alarm-free word and on going
	 * offline; nothing in this class clears it.
	 */
	public boolean stateChange = false;
	public boolean typeSend = true;
	
	
	public Map<Integer, CHAttr> getCHAttr() {
		return mapCHAttr;
	}

	
	public int getUiPosition() {
		return uiPosition;
	}

	public void setUiPosition(int uiPosition) {
		this.uiPosition = uiPosition;
	}

	

	public int getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(int deviceNo) {
		this.deviceNo = deviceNo;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public String getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	/**
	 * Compared with the incoming status word to skip repeated readings; -1 after going offline,
	 * and -1 carries bit 0x8000, so it never counts as a repeat.
	 */
	private int lastStatue = -1;

	public int getLastStatue() {
		return lastStatue;
	}

	public void setLastStatue(int state) {
		this.lastStatue = state;
	}

	public int getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(int macAddr) {
		this.macAddr = macAddr;
	}

	public Linkage getLinkage() {
		return linkage;
	}

	public void setLinkage(Linkage linkage) {
		this.linkage = linkage;
	}
    
	public void setFireOn(boolean fire){
		fireon = fire;
	}
	public boolean isFireOn(){
		return fireon;
	}
	
	public boolean isClosing() {
		return closing;
	}

	public boolean isLinkageOn() {
		return linkageOn;
	}
	public void SetLinkageOn(boolean isOn){
		this.linkageOn = isOn;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public boolean isDisconnect() {
		return disconnect;
	}

	public void setDisconnect(boolean flag) {
		this.disconnect = flag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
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

	

	/**
	 * Channel table keyed by channel number; key k is tested against bit k-1 of the status word,
	 * and its parameters sit at offsets 12 apart per address.
	 */
	protected @SuppressLint("UseSparseArrays")
	Map<Integer, CHAttr> mapCHAttr = new HashMap<Integer, CHAttr>();

	public FDMStat getFdmStat() {
		return fdmStat;
	}

	public void setFdmStat(FDMStat fdmStat) {
		this.fdmStat = fdmStat;
	}

	/**
	 * Sets every channel back to NORMAL in place, so a later alarm on the same channel is stored
	 * again; pmStat is left as it is.
	 */
	public void ResetChAttrState() {
		Object[] arrays = getCHAttr().keySet().toArray();
		for (int i = 0; i < arrays.length; i++) {
			CHAttr chAttr = getCHAttr().get((Integer) arrays[i]);
			chAttr.chStat = CHStat.NORMAL;
		}
	}

	/**
	 * Zeroes both counters, so the next alarm word again needs two sightings before channels are
	 * processed.
	 */
	public void ResetFaultCount() {
		faultcount = 0;
		alarmcount = 0;
	}

	/**
	 * Maps channel opt's status to a code: FAULT 1, NORMAL 0, ALARM 2, anything else such as LOST
	 * -1; opt must be a key in the map, or the null from get makes the field access throw.
	 */
	public byte GetOPTState(int opt) {
		return (byte) (getCHAttr().get(opt).chStat == CHStat.FAULT ? 1 : (getCHAttr().get(opt).chStat == CHStat.NORMAL? 0 : (getCHAttr()
				.get(opt).chStat==CHStat.ALARM?2:-1)));
	}

	
	/**
	 * mapParms must hold every key looked up here, because each Integer it returns is unboxed to
	 * int.
	 */
	public void SetStateAnalysis(Map<String, Integer> mapParms) {
		// The status word key is 2815 plus address, so address 3 reads "2818"; bit 0x8000 flags
		// disconnection and the low 12 bits flag channels.
		int intState = mapParms.get((2815 + (address)) + "");// 故障键值，参数表声明，通道故障状态累加
		// A repeated word without the disconnect bit resets alarmcount and returns, except when
		// alarmcount is 1, so the confirming second reading is still processed.
		if (lastStatue == intState && (intState & 0x8000) != 0x8000
				&& alarmcount != 1) {
			alarmcount = 0;
			return;
		} else
			state = intState;
		if (!disconnect) {
			disconnect = (state & 0x8000) == 0x8000;
		}

		if (disconnect) {
			// Each call with disconnect set adds one; the threshold test at the end decides when
			// to go offline.
			faultcount++;
		} else {
			offline = false;
			faultcount = 0;
			if ((intState & 0x0FFF) > 0)// 低12位为各通道告警位
			{
				// The first sighting only raises alarmcount to 1 (else branch); the second call
				// with alarm bits does the work, and later calls only keep incrementing the
				// counter.
				if (alarmcount == 1)// 第二次报警后再给故障数据
				{
					stateChange = true;
					// 循环遍历开关量属性,告警遍历，用于生成故障数据，取得告警时实时数据
					Object[] arrays = getCHAttr().keySet().toArray();
					// Channel key k tests bit k-1, so key 1 tests 0x0001 and key 12 tests 0x0800.
					for (int i = 0; i < arrays.length; i++) {
						// 取得当前位值状态
						int state = 1 << ((int) arrays[i] - 1);
						// 判断该通道对应位是否置位,数组中号对应通道号
						if ((state & intState) != 0) {
							CHAttr chAttr = getCHAttr().get((int) arrays[i]);
							// The measured value key is 10240 + k + (address-1)*12 - 1, so address
							// 2, channel 3 gives 10254; a zero there marks the channel LOST
							// instead of ALARM.
							if (mapParms
									.get((10240 + (int) arrays[i] + ((address - 1) * 12) - 1) + "") == 0)// 脱离
							{
								if (pmStat == PMStat.NORMAL)
									pmStat = PMStat.LOST;
								if (chAttr.chStat != CHStat.LOST)
									chAttr.chStat = CHStat.LOST;
								this.FaultCheck();
							} else {
								// Only a NORMAL channel is promoted and saved, so a channel
								// already in ALARM is not stored again on later passes.
								if (chAttr.chStat == CHStat.NORMAL) {
									if (pmStat == PMStat.NORMAL)
										pmStat = PMStat.ALARM;
									chAttr.chStat = CHStat.ALARM;
									if (chAttr.chType == CHType.VOLTAGE) {
										// The limit key is 3072 + 3 + (address-1)*12 for voltage
										// and one higher for current, so address 1 uses 3075 and
										// 3076; Save compares the measured value against it.
										this.Save(
												(int) arrays[i],
												chAttr.chStat,
												mapParms.get((10240
														+ (int) arrays[i]
														+ ((address - 1) * 12) - 1)
														+ ""),
												mapParms.get((3072 + 2 + 1 + (address - 1) * 12)
														+ ""));// 端口地址1开始
									} else if (chAttr.chType == CHType.CURRENT) {
										this.Save(
												(int) arrays[i],
												chAttr.chStat,
												mapParms.get((10240
														+ (int) arrays[i]
														+ ((address - 1) * 12) - 1)
														+ ""),
												mapParms.get((3072 + 2 + 2 + (address - 1) * 12)
														+ ""));// 端口地址1开始
									}
								}

							}
							getCHAttr().put((int) arrays[i], chAttr);
						}
					}
					// 重新遍历，用于判别当前努扣电压属性是否为脱离状态，如果是则需要更新为故障值
					this.FaultCheck();
					// The second pass stores an event for every channel now LOST, including ones
					// marked LOST on earlier passes; Save records only the voltage ones.
					for (int i = 0; i < arrays.length; i++) {
						CHAttr chAttr = getCHAttr().get((int) arrays[i]);
						// 如果处于脱离状态，则取得当前故障值，数据封装在入库
						if (chAttr.chStat == CHStat.LOST) {
							if (chAttr.chType == CHType.VOLTAGE) {
								this.Save(
										(int) arrays[i],
										chAttr.chStat,
										mapParms.get((10240
												+ (int) arrays[i]
												+ ((address - 1) * 12) - 1)
												+ ""),
										mapParms.get((3072 + 2 + 1 + (address - 1) * 12)
												+ ""));// 端口地址1开始
							} else if (chAttr.chType == CHType.CURRENT) {
								this.Save(
										(int) arrays[i],
										chAttr.chStat,
										mapParms.get((10240
												+ (int) arrays[i]
												+ ((address - 1) * 12) - 1)
												+ ""),
										mapParms.get((3072 + 2 + 2 + (address - 1) * 12)
												+ ""));// 端口地址1开始
							}
						}
					}

					Log.i("pmstate", pmStat.toString());
					// 入库
					if (pmStat == PMStat.FAULT) {
						// This method only ever sets pmStat to ALARM or LOST; when the public
						// field holds FAULT, one device-level power-interruption event is stored
						// without channel values.
						ExceptionEvents exceptionEvent = new ExceptionEvents();
						exceptionEvent.setBusNo(busNo);
						exceptionEvent.setAddress(address);
						exceptionEvent.setUiposition(uiPosition);
						exceptionEvent.setMac(getMacAddr());
						exceptionEvent.setInstallPosition(this.getPosition());
						exceptionEvent.setHappenTime(MainActivity.date);
						exceptionEvent.setTypeID(this.getTypeID());
						exceptionEvent.setExceptionType("故障");
						exceptionEvent.setExceptionContent("供电中断");

						exceptionEvent.SaveException();
					} else if (pmStat == PMStat.LOST) {
						for (int i = 0; i < arrays.length; i++) {
							CHAttr chAttr = getCHAttr().get((int) arrays[i]);
							if (chAttr.chStat == CHStat.FAULT
									&& chAttr.chType == CHType.VOLTAGE) {
								this.Save(
										(int) arrays[i],
										chAttr.chStat,
										mapParms.get((10240
												+ (int) arrays[i]
												+ ((address - 1) * 12) - 1)
												+ ""),
										mapParms.get((3072 + 2 + 1 + (address - 1) * 12)
												+ ""));// 端口地址1开始
							}
						}
					}
					// Takes alarmcount past 1, so the following readings skip this block.
					alarmcount++;
				} else {
					alarmcount++;
				}
			} else {
				// No alarm bits: only a state change is flagged, and channel statuses stay as they
				// are.
				stateChange = true;
			}
		}
		// nodeFaultTestCnt is read and parsed at each comparison, so it must be an integer string;
		// with 3, the third consecutive disconnect call goes offline and stores one sensor-open
		// event.
		if (faultcount == Integer.parseInt(MCFacade.Instance().GetSysCfgAttr(
				"nodeFaultTestCnt", "value"))) {
			if (!offline) {
				this.stateChange = true;
				offline = true;
				ExceptionEvents exceptionEvents = new ExceptionEvents();
				exceptionEvents.setUiposition(uiPosition);
				exceptionEvents.setMac(this.getMacAddr());
				exceptionEvents.setBusNo(getBusNo());
				exceptionEvents.setAddress(getAddress());
				exceptionEvents.setInstallPosition(getPosition());
				exceptionEvents.setHappenTime(MainActivity.date);
				exceptionEvents.setTypeID(this.getTypeID());
				exceptionEvents.setExceptionType("故障");
				exceptionEvents.setExceptionContent("传感器断路");
				exceptionEvents.SaveException();
			}
			disconnect = true;
			// Makes the next status word count as new rather than as a repeat.
			lastStatue = -1;
		} else if (faultcount > Integer.parseInt(MCFacade.Instance()
				.GetSysCfgAttr("nodeFaultTestCnt", "value"))) {
			// Past the threshold, disconnect stays true whatever the word says and faultcount
			// keeps rising, so the node stays latched until ResetFaultCount or setDisconnect
			// changes the state.
			disconnect = true;
		} else {
			// Below the threshold the flag is cleared, so bit 0x8000 must appear on each call for
			// faultcount to keep climbing.
			disconnect = false;
		}

	}

	/**
	 * Builds an event for channel key val from the device fields and stores it; faultvalue is the
	 * raw measurement and rightvalue the limit it is compared with for ALARM.
	 */
	private void Save(int val, CHStat stat, int faultvalue, int rightvalue) {
		ExceptionEvents exceptionEvent = new ExceptionEvents();
		exceptionEvent.setBusNo(busNo);
		exceptionEvent.setMac(this.getMacAddr());
		exceptionEvent.setAddress(address);
		exceptionEvent.setInstallPosition(this.getPosition());
		exceptionEvent.setUiposition(this.uiPosition);
		exceptionEvent.setTypeID(this.getTypeID());
		exceptionEvent.setHappenTime(MainActivity.date);
		if (stat == CHStat.ALARM) {
			exceptionEvent.setExceptionType("故障");
			// Above the limit gives an over-voltage or over-current text; at or below it only a
			// voltage channel gets an under-voltage text, and a current channel is stored without
			// content or value.
			if (faultvalue > rightvalue) {
				if (getCHAttr().get(val).chType == CHType.VOLTAGE) {
					// Raw voltage values are in tenths, so 2530 becomes 253.0.
					exceptionEvent.setMeasValue((float) (faultvalue / 10.0));
					exceptionEvent.setExceptionContent(PMStaticFun
							.GetCHName(getCHAttr().get(val).chName)
							+ " 过压");
				} else if (getCHAttr().get(val).chType == CHType.CURRENT) {
					// Raw current values are in thousandths, so 1500 becomes 1.5.
					exceptionEvent.setMeasValue((float) (faultvalue / 1000.0));
					exceptionEvent.setExceptionContent(PMStaticFun
							.GetCHName(getCHAttr().get(val).chName)
							+ " 过流");
				}
			} else {
				if (getCHAttr().get(val).chType == CHType.VOLTAGE) {
					exceptionEvent.setMeasValue((float) (faultvalue / 10.0));
					exceptionEvent.setExceptionContent(PMStaticFun
							.GetCHName(getCHAttr().get(val).chName)
							+ " 欠压");
				}
			}
			SaveFault(exceptionEvent);
		} else if (stat == CHStat.LOST) {
			// A LOST channel is stored only if it is a voltage channel, as phase loss; other types
			// and other statuses store nothing.
			if (getCHAttr().get(val).chType == CHType.VOLTAGE) {
				exceptionEvent.setExceptionType("故障");
				exceptionEvent.setExceptionContent(PMStaticFun
						.GetCHName(getCHAttr().get(val).chName) + " 缺相");
				exceptionEvent.setMeasValue((float) (faultvalue / 10.0));
				SaveFault(exceptionEvent);
			}
		}
	}

	/**
	 * Before storing, raises the controller's alarm count for this bus and address when the demo
	 * setting is "N" and syncAlarm is "Y"; the result of GetCTL must be an FDMCTL for the cast.
	 */
	private void SaveAlarm(ExceptionEvents exceptionEvent) {
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("N")
				&& MCFacade.Instance().GetSysCfgAttr("syncAlarm", "value")
						.equals("Y")) {
			((FDMCTL) MCFacade.Instance().GetCTL()).IncAlarmNum(this.getBusNo(),
					this.getAddress());
		}
		exceptionEvent.SaveException();
	}

	private void SaveFault(ExceptionEvents exceptionEvent) {
		 exceptionEvent.SaveException();
	}

	/**
	 * The body is empty, so its calls in SetStateAnalysis change nothing unless a subclass
	 * overrides it.
	 */
	public void FaultCheck() {
	}

	public float i1;
	public float i2;
	public float i3;
	public float i4;
	public float i5;
	public float i6;
	
	public int fireCount = 0;
	/**
	 * Holds 0 before an alarm word, 1 after the first sighting and 2 or more once processed; set
	 * back to 0 by ResetFaultCount or by a repeated word without the disconnect bit when it is not
	 * 1.
	 */
	public int alarmcount = 0;
	/*** 参数优化项 **/
	
	
	public float[] optValues = new float[12];// 电力仪表，控制器参数表值
	public byte[] optstates = new byte[12];// 电力仪表，控制器参数表各项配置状态
	public int[] optMax = new int[12];// 电力仪表，控制器参数表参数上限
	public int[] optMin = new int[12];
	public int[] optRate = new int[12];

	public byte[] optType = new byte[12];// 数据传输类型

	public int tr[]=new int[10];
	public byte[] optFunction = new byte[12]; // 功能选择

	public String shadowname = "";
	
}
