/*
 * Drives a controller board at bus 31, address 254, and keeps its reported values in mapParms.
 * Each command fills sendBuf with the inherited GenReadFrameData, GenWriteFrameData or
 * GenNotifyFrameData and sends it with SendFrame. RecvFrame decodes READ replies into mapParms
 * using the hex index that GetCfg builds once from FDM.xml, and methods such as MainPWRFault and
 * GetSystemTime read those values. LED, buzzer, door and output methods keep boolean latches so
 * repeated requests send nothing. ResetAllFaults and FireCtl run on their own threads and walk
 * every LoopCard's DeviceNode map through MCFacade.
 */
package com.talderia.pm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.Protocol;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;
import com.talderia.pm.entities.ExceptionEvents;
import com.talderia.pmsys.MainActivity;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FDMCTL extends CTL {

	@SuppressLint("UseSparseArrays")
	protected static Map<Integer, String> MapHexIndex;
	private Handler resetHandler;
	private Handler handlerFire;
	/**
	 * Null until the first GetCfg call; being non-null is what stops the configuration from
	 * loading a second time.
	 */
	protected static IConfigure cfg;
	protected static List<String> listParms;
	/**
	 * Created lazily by GetAlarmFlag; each slot is 1 once its bus/address pair has been counted
	 * into alarmNum.
	 */
	private int[] alarmFlag; 
	/**
	 * One counter per bus, indexed busno - 1 and created lazily by GetAlarmNum.
	 */
	private int[] alarmNum; 
	private int[] faultFlag; 
	private int[] faultNum; 
	private boolean fireAllowed = true;   
	private int fireInvl = 10;
	/**
	 * Exception raises it for each newly logged power fault outside demo mode, and DescFaultCnt
	 * lowers it but never below zero.
	 */
	private int monitorfault=0;  

	private int fireCtlCnt;

	private Iterator<Map.Entry<Integer, DeviceNode>> it;
	private boolean isdooropen; 
	private boolean isdoorclose;
	private Map.Entry<Integer, DeviceNode> entry;
	
	private boolean isSmallScreen = false;
	private boolean islighting;
	private boolean istwinkling;
	private boolean isfirehappening;
	/**
	 * FireCtl only logs the release event and resets faults when this is false.
	 */
	private boolean fireHappened;
	private boolean isfaulting; 
	private boolean isalarming;
	/**
	 * Latch for OpenDO, so its output frame is sent once until CloseDO or ResetAllFaults clears
	 * it.
	 */
	private boolean isdoopening;
	public int ctlState;
	
	public boolean isSmallScreen() {
		return isSmallScreen;
	}

	public void SetResetHandler(Handler resetHandler) {
		this.resetHandler = resetHandler;
	}
	
	public void setSmallScreen(boolean isSmallScreen) {
		this.isSmallScreen = isSmallScreen;
	}
	
	public boolean GetFireAllowed() {
		return fireAllowed;
	}

	public void SetFireHandler(Handler handfire) {
		this.handlerFire = handfire;
	}

	
	public int getMonitorfault() {
		return monitorfault;
	}

	
	public void resetMonitorfault() {
		monitorfault = 0;
	}
	
	
	/**
	 * Slot 0 is main power, 1 is battery and 2 is bus; a 1 means the fault has already been
	 * logged. DescFaultCnt and PWRReset set slots back to 0.
	 */
	public int[] mainBoard = new int[3];

	public boolean infoSend=true;

	public String GetVersion() {
		
		
		// Takes the low byte of DEV_VERSION_H, then the high and low bytes of DEV_VERSION_L; for
		// example 0x0102 and 0x0304 give "2.3.4".
		return String.valueOf((mapParms.get("DEV_VERSION_H") & 0xFF)) + "."
				+ String.valueOf((mapParms.get("DEV_VERSION_L") >> 8)) 
		+ "."+ String.valueOf((mapParms.get("DEV_VERSION_L") & 0xFF));
	}

	public String GetSystemTime() { 

		// A zero first word is taken to mean the time has not been read, so "error" comes back
		// instead of a date.
		if (mapParms.get("SYSTIME1") == 0) {
			return "error";
		} else {
			// Each word packs two fields, high byte first: year offset and month, day and hour,
			// then minute and second. For example, SYSTIME2 of 0x0F0E gives day 15 and hour 14.
			int y = mapParms.get("SYSTIME1") >> 8;
			int mo = mapParms.get("SYSTIME1") & 0xFF;
			int d = mapParms.get("SYSTIME2") >> 8;
			int h = mapParms.get("SYSTIME2") & 0xFF;
			int min = mapParms.get("SYSTIME3") >> 8;
			int s = mapParms.get("SYSTIME3") & 0xFF;

			Calendar c = Calendar.getInstance();
			// Years are stored as an offset from 2000, and the month is lowered by one because
			// Calendar months start at zero.
			c.set(2000 + y, mo - 1, d, h, min, s);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd.HHmmss");

			return formatter.format(c.getTime());
		}
	}

	/**
	 * Any value other than "N", including null, leaves firing allowed.
	 */
	public void SetFireAllowed(String fireAllow) {
		
		if ("Y".equals(fireAllow))
			fireAllowed = true;
		else if ("N".equals(fireAllow))
			fireAllowed = false;
		else fireAllowed = true;
	}
	
	public void setFireInvl(int fireInval) {
		this.fireInvl = fireInval;
	}

	
	@Override
	public IConfigure GetCfg() {
		// The load order matters: parse the file, take the ctlReadParms children, build
		// MapHexIndex from them, then seed mapParms with the same list.
		if (cfg == null) {

			cfg = new XmlMode();
			InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");
			cfg.LoadCfgFile(isCfgStream);

			listParms = cfg.GetNodeChilds("ctlReadParms");
			
			MapHexIndex = DeviceSupport.ReloadMapHexIndex(listParms, cfg);
			initMapParms(DeviceSupport.ListToMapParms(listParms));
		}

		return cfg;
	}

	@Override
	public void RecvFrame(int busNo, int address, RecvResult result,
			int[] frameData) {
		
		// Only successful frames from address 254 are handled, and only those whose third byte is
		// a READ reply are decoded; write acknowledgements change nothing.
		if (RecvResult.Success == result && 254 == address)
		{
			address = Algorithm.CombineTwoBytes(frameData[0], frameData[1]);
			
			if (Protocol.READ == frameData[2])
			{
				
				DeviceSupport.DataToParmsNew(frameData, mapParms, MapHexIndex);
			}
		}
	}

	public void SetCTLType() {
		
		// Like the other fixed-register writes below, this sends a single value to one register:
		// GenWriteFrameData fills sendBuf and returns its length, and SendFrame sends it to bus
		// 31, address 254. SetCTLType writes 1 and AddBoardType writes 2 to the same register.
		String addr = "00F8";
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	public void BatOn() {
		
		// BatOn writes 0 and BatOFF writes 1 to the same register, and BatAndType writes whatever
		// value the caller passes.
		String addr = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add("0");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	public void BatOFF() {
		
		String addr = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	
	public void BatAndType(String value) {
		
		String addr = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add(value);
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	
	public void AddBoardType() {
		
		String addr = "00F8";
		List<String> listValue = new ArrayList<String>();
		listValue.add("2");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	

	public void ReadSystemTime(boolean IsSerThread) {
		

		
		// Reads three words starting at SYSTIME1's configured address. GetSystemTime can use them
		// only after RecvFrame has decoded the reply into mapParms.
		int dataLen = GenReadFrameData(GetDeviceCfgNode("SYSTIME1", "hex"),
				"3", null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);
	}

	

	public void SetSystemTime(int y, int M, int d, int h, int m, int s) {
		
		String addr = "00FC";
		List<String> listValue = new ArrayList<String>();
		// Each pair is packed high byte then low byte, matching the layout GetSystemTime decodes.
		// Every value must fit in a byte: with y = 10 and M = 3 the word is 0x0A03, but M = 256
		// would spill into y's byte.
		listValue.add(Algorithm.WordToHexString((y<<8)|M));
		listValue.add(Algorithm.WordToHexString((d<<8)|h));
		listValue.add(Algorithm.WordToHexString((m<<8)|s));
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	@Override
	public void ReadCTLStat(boolean IsSerThread) {
		
		
		// Sends two reads one after the other, four words from CAN_STA and then one word from
		// ADD_SYS_FLAG. Both frames are built in the shared sendBuf, and the 50 ms pause spaces
		// them apart.
		int dataLen = GenReadFrameData(GetDeviceCfgNode("CAN_STA", "hex"), "4",
				null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_SYS_FLAG", "hex"),"1",null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);
	}

	
	public void ChangeBaud(boolean on) {
		
		String addr = "00F2";
		List<String> listValue = new ArrayList<String>();
		// A true argument writes 0 and false writes 1.
		if (on)
			listValue.add("0");
		else
			listValue.add("1");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}

	
	public void ResetAllFaults() {
		
		// Returns at once; the reset runs on a new thread. It clears the latches, suspends
		// monitoring and waits 2 s, then switches off the fault LED, fire LED, alarm and output
		// with 50 ms gaps. After that it resets every device and node, sends the reset
		// notification and resumes monitoring.
		Thread run = new Thread() {
			private DeviceNode dn;

			public void run() {
				
				// The latches are cleared first so that, after the reset, on-requests send their
				// frames again instead of being held back as already on.
				isfirehappening = false;
				isalarming = false;
				isdoorclose = false;
				isdooropen = false;
				isfaulting = false;
				isdoopening = false;
				
				
				// Paired with MonitorResume at the end, so the device and node state below is
				// reset while monitoring is paused.
				MCFacade.Instance().MonitorSuspend();
				
				try {
					Thread.sleep(2000); 

					
					CTLFaultLed(false, false);
					Thread.sleep(50);

					// FireLedCtl sends its off frame only if islighting or istwinkling is still
					// set.
					FireLedCtl(LEDStat.LIGHT, false, false);
					Thread.sleep(50);

					CTLAlarm(false, false);
					Thread.sleep(50);

					
					((FDMCTL) (MCFacade.Instance().GetCTL())).CloseDO(false);

					// Every pooled device is cast to LoopCard, so any other device type throws
					// ClassCastException here.
					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {

						
						((LoopCard)MCFacade.Instance().GetDevByList(i)).isclosing = false;
						((LoopCard )MCFacade.Instance().GetDevByList(i)).ClearState();
						MCFacade.Instance().GetDevByList(i).setDevStat(DeviceStat.Online);

						
						Iterator<Map.Entry<Integer, DeviceNode>> itdevicenode = ((LoopCard) MCFacade
								.Instance().GetDevByList(i)).getDeviceNodes()
								.entrySet().iterator();

						while (itdevicenode.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = itdevicenode
									.next();
							dn = entry.getValue();
							dn.setClosing(false);
							dn.pmStat = PMStat.NORMAL;
							dn.setLastStatue(-1);
							dn.setDisconnect(false);
							dn.hasfault = false;
							dn.hasalarm = false;
							dn.offline = false;
							dn.ResetFaultCount();
							dn.ResetChAttrState();

							
						}

					}
					Thread.sleep(50);
					// The reset notification goes out only after every node has been reset.
					NotifyResetFault();

					
					MCFacade.Instance().MonitorResume();
					

				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}

			}

		};
		run.start();

	}

	
	public void OpenDO(boolean IsSerThread) {
	

	// In demo mode nothing is sent and the latch is left unchanged.
	if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
	    return;

	if (isdoopening)
	    return;
	isdoopening = true;

	String addr = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
	List<String> listValue = new ArrayList<String>();
	// OpenDO and CloseDO write the same value: OpenDO to the MASK1 register and CloseDO to the
	// MASK0 register. The LED methods follow the same pattern, using MASK1 for on and MASK0 for
	// off.
	listValue.add("80");
	int dataLen = GenWriteFrameData(addr, listValue, null);
	SendFrame(31, 254,sendBuf, IsSerThread, dataLen);
}

	public void CloseDO(boolean IsSerThread) {
		
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;

		// Unlike OpenDO there is no latch check here, so every call outside demo mode sends the
		// frame.
		isdoopening = false;
		String addr = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");

		
		List<String> listValue = new ArrayList<String>();
		listValue.add("80");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);

	}


	public void FireCtl(final boolean on) { 
		
		// Runs on a new thread, and both branches first ask for the fire LED to be lit steadily.
		// For on, it sends the fire notification, marks nodes as closing and then raises
		// FireAlarm. For off, it logs the release event and resets faults, but only if
		// fireHappened is false.
		Thread run = new Thread() {

			public void run() {
				
				FireLedCtl(LEDStat.LIGHT, true, false);
				if (on)
				{
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NotifyFireOn(); 

					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
						LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
						Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet()
								.iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = it.next();
							DeviceNode deviceNode = entry.getValue();
							// Only nodes whose type has bit value 2 clear are marked closing. For
							// example, type 4 is marked, while type 3 and type 6 are left alone.
							if ((deviceNode.getTypeID() & 2) != 2) {
								deviceNode.setClosing(true);
							}

						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					FireAlarm(false); 
				} 
				else {
					
					if(!fireHappened){
					ExceptionEvents ee = new ExceptionEvents(); 
					ee.setBusNo(31);
					ee.setAddress(254);
					ee.setExceptionType("事件");
					ee.setExceptionContent("消防联动解除");
					ee.setHappenTime(MainActivity.date);
					ee.SaveException();
					// ResetAllFaults starts its own thread, so the CTLAlarm call on the next line
					// runs while that thread is still in its 2 s wait.
					ResetAllFaults();
					CTLAlarm(false, false);
					}
				}
			}

		};
		run.start();
	}


	public void NotifyFireOn() {

		List<String> listValue = new ArrayList<String>();
		listValue.add("2");
		// Notification frames go to bus 1, address 255 at word 0x300. Fire-on sends 2 with
		// IsSerThread true, and NotifyResetFault sends 8 with IsSerThread false.
		int dataLen = GenNotifyFrameData(Algorithm.WordToHexString(0x300),
				listValue, null);
		SendFrame(1, 255,
				sendBuf, true, dataLen);
	}

	public void NotifyResetFault() {
		
		List<String> listValue = new ArrayList<String>();
		listValue.add("8");
		int dataLen = GenNotifyFrameData(Algorithm.WordToHexString(0x300),
				listValue, null);
		SendFrame(1, 255,
				sendBuf, false, dataLen);

	}


	public void SelfTest() {
		
		// Writes the configured selfTest value of SYS_CONTROL; ResetBoard writes the literal 5 to
		// the same register.
		String addr = GetDeviceCfgNode("SYS_CONTROL", "hex");
		List<String> listValue = new ArrayList<String>();
		listValue.add(GetDeviceCfgNode("SYS_CONTROL","selfTest"));
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);

	}


	public void ResetBoard() {
		
		String addr = GetDeviceCfgNode("SYS_CONTROL", "hex");
		List<String> listValue = new ArrayList<String>();
		listValue.add("5"); 
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);

	}

	public void Version() {

		// Reads two words starting at DEV_VERSION_H's address. GetVersion decodes the result once
		// RecvFrame has stored it.
		int dataLen = GenReadFrameData(GetDeviceCfgNode("DEV_VERSION_H", "hex"), "2" ,null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
	}


	public void FireAlarm(boolean IsSerThread) {
		

		// The flag makes a later TWINKLE request in FireLedCtl use "50" as its first value. There
		// is no demo-mode check here.
		isfirehappening = true;
		
		List<String> listValue = new ArrayList<String>();
		listValue.add(GetDeviceCfgNode("DO_NOT_STA", "buzzer"));
		String addr = GetDeviceCfgNode("DO_NOT_STA", "hex");
		int dataLen = GenWriteFrameData(addr, listValue, null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);

	}

	public void CloseLedCtl(boolean state, boolean IsSerThread) { 
		
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;

		String valueName = "closeLed";
		String addr =null ;
		// True selects the MASK1 register and false the MASK0 register. The written value is the
		// closeLed attribute of whichever node was chosen.
		if (state) {
			addr = "D_DO_MASK1_STA";
		} else {
			addr = "D_DO_MASK0_STA";
		}

		List<String> listValue = new ArrayList<String>();
		listValue.add(GetDeviceCfgNode(addr, valueName));
		int dataLen = GenWriteFrameData(GetDeviceCfgNode(addr, "hex"),
				listValue, null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);
	}


	/**
	 * The state and on arguments are ignored. Both latches are cleared and the off frame is always
	 * sent, even in demo mode.
	 */
	public void CloseFireLedCtl(LEDStat state, boolean on, boolean IsSerThread) { 
		
		
		islighting = false;
		istwinkling = false;
		
		String valueName = "fireLed";
		String addr = "D_DO_MASK0_STA";

		List<String> listValue = new ArrayList<String>();
		listValue.add(GetDeviceCfgNode(addr, valueName));
		int dataLen = GenWriteFrameData(GetDeviceCfgNode(addr, "hex"),
				listValue, null);
		SendFrame(31, 254,
				sendBuf, IsSerThread, dataLen);

	}
	
	/**
	 * This overload leaves islighting and istwinkling set, so FireLedCtl may still treat the LED as
	 * lit.
	 */
	public void CloseFireLedCtl(){
		String valueName = "fireLed";
		String addr = "D_DO_MASK0_STA";

		List<String> listValue = new ArrayList<String>();
		listValue.add(GetDeviceCfgNode(addr, valueName));
		int dataLen = GenWriteFrameData(GetDeviceCfgNode(addr, "hex"),
				listValue, null);
		SendFrame(31, 254,
				sendBuf,  false, dataLen);
	}

	public void FireLedCtl(LEDStat state, boolean on, boolean IsSerThread) { 
		
		
		// Demo mode sends nothing. A TWINKLE request with on false also does nothing, because only
		// LIGHT has an off path.
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;

		String valueName = null;
		String addr = null;
		if (state == LEDStat.LIGHT) {
			
			// islighting and istwinkling latch the LED state, so only a change sends a frame.
			// Switching off sends only if one of them is set.
			if (on && !islighting) {
				
				islighting = true;
				istwinkling = false;

				valueName = "fireLed";
				addr = "D_DO_MASK1_STA";

				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode(addr, valueName));
				int dataLen = GenWriteFrameData(GetDeviceCfgNode(addr, "hex"),
						listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}

			else if (!on && (islighting || istwinkling)) {
				
				islighting = false;
				istwinkling = false;

				valueName = "fireLed";
				addr = "D_DO_MASK0_STA";

				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode(addr, valueName));
				int dataLen = GenWriteFrameData(GetDeviceCfgNode(addr, "hex"),
						listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}

		} else if (state == LEDStat.TWINKLE) {

			
			if (on && !istwinkling) {
				istwinkling = true;
				islighting = false;

				addr = "DO_NOT_STA";
				if (on)
					valueName = "fireLedTwinkle";
				List<String> listValue = new ArrayList<String>();
				// The twinkle frame writes two values to DO_NOT_STA. During a fire the first is
				// "50" instead of the configured fireLedTwinkle value, and the second is always
				// "50".
				if (isfirehappening) {

					listValue.add("50"); 
				} else
					listValue.add(GetDeviceCfgNode(addr, valueName));
				listValue.add("50"); 
				int dataLen = GenWriteFrameData(GetDeviceCfgNode(addr, "hex"),
						listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}

		}

	}
	
	
	public boolean MainPWRFault() { 
		// Returns false until POWER_STA has been reported. After that, zero means a fault and any
		// other value means normal; BatPWRFault follows the same rule for BAT_STA.
		if(mapParms.containsKey("POWER_STA"))//判断参数是否上传
		{
			return mapParms.get("POWER_STA") == 0;
		}
		
		return false;
	}

	public void PWRReset() {
		
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		// The same single-value list is written to both the POWER_STA and BAT_STA registers.
		int dataLen = GenWriteFrameData(GetDeviceCfgNode("POWER_STA", "hex"),
				listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
		dataLen = GenWriteFrameData(GetDeviceCfgNode("BAT_STA", "hex"),
				listValue, null);
		SendFrame(31, 254,
				sendBuf, false, dataLen);
		
		// Clearing the flags and inherited counters means a fault that is still present is logged
		// again as new.
		mainBoard[0] = 0; 
		mainBoard[1] = 0; 
		mainBoard[2] = 0; 
		mainPowerFaultCnt = 0;
		batPowerFaultCnt = 0;
		busFaultCnt = 0;
	}

	public int GetCtlState() {
		// Reads the inherited flag fields, not the methods of the same names. A battery fault
		// takes priority (3), then a main power fault (2), and otherwise it returns 1.
		return BatPWRFault ? 3 : ( MainPWRFault ? 2 : 1);
	}
	
	@Override
	public boolean BatPWRFault() { 
		if(mapParms.containsKey("BAT_STA"))//判断参数是否上传
		{
			return mapParms.get("BAT_STA") == 0;
		}
		return false;
	}
	
	public boolean BusFault()
	{
		// The opposite of the power checks: a non-zero CAN_STA means a bus fault, and a missing
		// key means no fault.
		return mapParms.containsKey("CAN_STA") && !mapParms.get("CAN_STA").equals(0);
	}

	@Override
	protected void Exception(FaultType f) {
		ExceptionEvents ee = new ExceptionEvents();
		ee.setBusNo(31);
		ee.setAddress(254);
		ee.setExceptionType("故障");
		ee.setHappenTime(MainActivity.date);
		
		
		// Each main or battery power fault calls OpenDO, whose latch stops repeated sends. The
		// mainBoard slot limits logging to one saved event and one monitorfault increment until
		// the slot is cleared. In demo mode the event is still saved but not counted, and other
		// fault types are ignored.
		switch (f) {
		case MAINPWRFAULT:
			ee.setExceptionContent("主电故障");
			((FDMCTL)MCFacade.Instance().GetCTL()).OpenDO(false);
			if (mainBoard[0] != 1) {  	
				
				mainBoard[0] = 1; 
				if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
				monitorfault++;
				ee.SaveException(); 
			}
			break;
		case BATPWRFAULT:
			ee.setExceptionContent("备电故障");
			((FDMCTL)MCFacade.Instance().GetCTL()).OpenDO(false);
			 	if (mainBoard[1] != 1) {  
			 		
					mainBoard[1] = 1; 
					ee.SaveException(); 
					if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
						monitorfault++;
				}
			break;
		default:
			break;
		}
	}

	public void DoorOpenLed(boolean open, boolean IsSerThread) {

		// The door LEDs send a frame only when the requested state differs from the latch. Each
		// writes its doorOpen or doorClose attribute to the MASK1 or MASK0 register.
		if (open) {
			if (!isdooropen) {
				
				isdooropen = true;
				
				
				
				String addr = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "doorOpen"));
				int dataLen = GenWriteFrameData(addr, listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}
		} else {
			
			if (isdooropen) {
				
				isdooropen = false;
				String addr = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorOpen"));
				int dataLen = GenWriteFrameData(addr, listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}
		}
	}

	public void DoorCloseLed(boolean close, boolean IsSerThread) {

		if (close) {
			if (!isdoorclose) {
				isdoorclose = true;
				String addr = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "doorClose"));
				int dataLen = GenWriteFrameData(addr, listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}
		} else {
			
			if (isdoorclose) {
				isdoorclose = false;
				String addr = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorClose"));
				int dataLen = GenWriteFrameData(addr, listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}
		}

	}

	@Override
	protected void FaultLed(boolean on, boolean IsSerThread) {

		// Switching on is latched, but switching off always clears the latch and sends the frame.
		if (on) {
			if (!isfaulting) {
				isfaulting = true;

				String addr = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "faultLed"));
				int dataLen = GenWriteFrameData(addr, listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
			}
		}

		else {
			isfaulting = false;

			String addr = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "faultLed"));
			int dataLen = GenWriteFrameData(addr, listValue, null);
			SendFrame(31,
					254, sendBuf, IsSerThread,
					dataLen);

		}
	}

	/**
	 * The time of the last switch-off; Alarm ignores switch-on requests within 5000 ms of it.
	 */
	private long alarmOffTime = 0;
	@Override
	protected void Alarm(boolean on, boolean IsSerThread) {

		if (on) {
			if (!isalarming) {
				// The light handler gets message 0 on every on-request made while not alarming,
				// even when the 5000 ms window suppresses the frame.
				if(MCFacade.Instance().GetLightHandler()!=null){											
					MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
				}
				long ticks = System.currentTimeMillis();
				 
				// For example, after switching off at time t, a request at t + 3000 sends nothing
				// and leaves isalarming false, so a request at t + 6000 sends the frame.
				if (ticks - alarmOffTime > 5000) {
				isalarming = true;
				String addr = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "buzzer"));
				int dataLen = GenWriteFrameData(addr, listValue, null);
				SendFrame(31,
						254, sendBuf,
						IsSerThread, dataLen);
				
				}
			}
		} else { 
			alarmOffTime = System.currentTimeMillis();
			isalarming = false;
			String addr = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "buzzer"));
			int dataLen = GenWriteFrameData(addr, listValue, null);
			SendFrame(31,
					254, sendBuf, IsSerThread,
					dataLen);
		}

	}

	@Override
	protected void CTLOtherCheck() {
		// Both DI_STATUS_STA and ADD_SYS_FLAG must already be in mapParms, because their values
		// are unboxed straight into int.
		int di = mapParms.get("DI_STATUS_STA"); 
		
		// DI bit 0x10 requests a board reset followed by a system reboot
		if ((di & 0X10) == 0X10) {
			
			// The board reset frame is sent before the reboot command is handed to the shell.
			ResetBoard();
			
			execCommand("reboot");
			
		}

		int os = mapParms.get("ADD_SYS_FLAG");
		
		if ((os & 0X02) != 0) { 
			
			if(resetHandler != null)
				;
		}
		// ADD_SYS_FLAG bit 0x04 switches the alarm off.
		if ((os & 0X04) != 0) { 
	
			CTLAlarm(false, false);
			
		}

		
	}

	private void execCommand(String command){
        try {
            // Starts su and writes the command followed by exit to its input. It neither waits for
            // the process nor reads its output, and failures are only printed.
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command+"\n");
            os.writeBytes("exit\n");
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public void LinkageOn() {
		// handlerFire must have been set through SetFireHandler first. LinkageOn posts arg1 1 and
		// then raises FireAlarm, while LinkageOff only posts arg1 2.
		Message msg = new Message(); 
		msg.arg1 = 1; 
		handlerFire.sendMessage(msg);
		FireAlarm(false);
	}

	public void LinkageOff() {
		Message msg = new Message(); 
		msg.arg1 = 2; 
		handlerFire.sendMessage(msg);
	}

	@Override
	protected void DescFaultCnt(FaultType f) {
		// Clears the mainBoard slot so the next fault of that kind is logged again. monitorfault
		// is lowered for any fault type, but never below zero.
		switch (f) {
		case MAINPWRFAULT:
			mainBoard[0] = 0; 
			break;
		case BATPWRFAULT:
			mainBoard[1] = 0; 
			break;
		case BUSFAULT:
			mainBoard[2] = 0; 
			break;
		default:
			break;
		}
		if(monitorfault>0)
		monitorfault--;
	}

	@Override
	public boolean GetConnectionState() {
		
		
		// Returns true as soon as any node is connected, and false when none is, including when
		// there are no devices.
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
			LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);

			Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();

			while (it.hasNext()) { 
				Map.Entry<Integer, DeviceNode> entry = it.next();
				DeviceNode deviceNode = entry.getValue();

				if (!deviceNode.isDisconnect()) {
					return true;
				}
			}

		}
		return false;
	}

	
	/**
	 * Returns true only if every node is NORMAL, so an empty pool gives true.
	 */
	public boolean GetDevicesState() {
		
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
			LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);

			Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();

			while (it.hasNext()) { 
				Map.Entry<Integer, DeviceNode> entry = it.next();
				DeviceNode deviceNode = entry.getValue();

				if (deviceNode.pmStat != PMStat.NORMAL) {
					return false;
				}
			}

		}
		return true;
	}

	private int[] GetAlarmFlag() {
		if (alarmFlag == null) {
			// Sized from the bus and device amounts on first use and never resized afterwards;
			// SetAlarmNum drops only the counts, not these flags.
			alarmFlag = new int[MCFacade.Instance().GetBusAmount()
					* MCFacade.Instance().GetDevAmount()]; 
		}
		return alarmFlag;

	} 
	
	
	private int[] GetAlarmNum() { 
		if (alarmNum == null) {
			alarmNum = new int[MCFacade.Instance().GetBusAmount()]; 
		}
		
		return alarmNum;

	}

	
	
	private int[] GetFaultFlag() {
		if (faultFlag == null) {
			faultFlag = new int[MCFacade.Instance().GetBusAmount()
					* MCFacade.Instance().GetDevAmount()];
		}
		return faultFlag;

	}
	
	
	
	private int[] GetFaultNum() { 
		if (faultNum == null) {
			faultNum = new int[MCFacade.Instance().GetBusAmount()];
		}
		
		return faultNum;

	}
	
	

	public void SetAlarmNum() { 
		// The next use creates a new zeroed array for the current bus amount. Flags are kept, so
		// an address that is still flagged is not counted again until DescAlarmNum or
		// ClearAlarmNum.
		alarmNum = null;
	}
	
	public void SetFaultNum() {
		
		faultNum = null;
	}

	public void IncFaultNum(int busno, int address) {
		
		int[] p = GetFaultFlag();
		// Each bus has a fixed stride of 128 slots and addresses start at 1; for example, bus 2,
		// address 5 gives slot 132. Slots out of range are ignored, and each slot is counted only
		// once.
		int sn = (busno - 1) * 128 + address - 1;
		if (sn < 0 || sn >= p.length) {
			return;
		}
		if (p[sn] == 0) { 
			p[sn] = 1;
			GetFaultNum()[busno - 1] = GetFaultNum()[busno - 1] + 1; 
		}

	}
	
	public void ClearFaultNum() {
		
		// Calling the getter in the loop condition creates the arrays if needed, so the direct
		// field writes never find null.
		for (int i = 0; i < GetFaultFlag().length; i++) {
			faultFlag[i] = 0;
		}

		for (int i = 0; i < GetFaultNum().length; i++) {
			faultNum[i] = 0;
		}

	}
	public void DescFaultNum(int busno, int address) {
		// Only a flagged slot is decremented and unflagged, so repeated calls cannot undo more
		// than IncFaultNum added.
		if (GetFaultFlag()[(busno - 1) * 128 + address - 1] != 0){
			
		GetFaultNum()[busno - 1] = GetFaultNum()[busno - 1] - 1;
			
		
		GetFaultFlag()[(busno - 1) * 128 + address - 1] = 0;
		}
	}

	

	public int GetFaultNum(int busno) { 

		// busno starts at 1.
		return GetFaultNum()[busno - 1];
	}

	
	
	public void IncAlarmNum(int busno, int address) {
		
		int[] p = GetAlarmFlag();
		// Uses the same slot layout and once-per-slot rule as IncFaultNum.
		int sn = (busno - 1) * 128 + address - 1;
		
		  if (sn < 0 || sn >= p.length) { return;
		  }
		 
		if (p[sn] == 0) { 
			p[sn] = 1;
			GetAlarmNum()[busno - 1] = GetAlarmNum()[busno - 1] + 1; 
		
		}

	}
	
	public void ClearAlarmNum() {
		
		for (int i = 0; i < GetAlarmFlag().length; i++) {
			alarmFlag[i] = 0;
		}

		for (int i = 0; i < GetAlarmNum().length; i++) {
			alarmNum[i] = 0;
		}

	}
	public void DescAlarmNum(int busno, int address) {
		// Mirrors DescFaultNum for alarms.
		if (GetAlarmFlag()[(busno - 1) * 128 + address - 1] != 0){
			
		GetAlarmNum()[busno - 1] = GetAlarmNum()[busno - 1] - 1;
			
		
		GetAlarmFlag()[(busno - 1) * 128 + address - 1] = 0;
		}
	}

	

	public int GetAlarmNum(int busno) { 

		return GetAlarmNum()[busno - 1];
	}

	
	
	
	/**
	 * Returns false if any node is in FAULT. Any exception thrown during the walk is swallowed,
	 * and the result is then true.
	 */
	public boolean GetFaultState() {
		try {
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);

				Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();

				while (it.hasNext()) { 
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					if (deviceNode.pmStat == PMStat.FAULT) {
						return false;
					}

				}
			}

		} catch (Exception ex) {
		}

		return true;
	}
	
	
}
