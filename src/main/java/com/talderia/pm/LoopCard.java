/*
 * Drives a loop card over the framework's register protocol: reads are built with GenReadFrameData
 * from config-node or computed hex addresses and sent with SendFrame, and commands are written
 * through GenWriteFrameData into writeBuf. Replies come back through RecvFrame, which stores
 * register values in mapParms via DataAnalysis. A reply starting at 0xB00 then drives
 * DataToNodeState, which raises node alarms and fault counts, and a reply starting at 0x601 runs
 * LoopCardStateCheck for the card-level short flag and message counters. Nodes are held by UI
 * position while devicesState is indexed by bus address minus one, and RealTimeMonitor is the
 * polling entry that sequences the reads.
 */
package com.talderia.pm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.lib.Protocol;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;
import com.talderia.pm.entities.ExceptionEvents;
import com.talderia.pmsys.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: 回路卡
 */
public class LoopCard extends Device implements IPM {
    /**
     * Static, so every LoopCard shares one configuration; GetCfg builds it from FDM.xml on first
     * use and reuses it afterwards.
     */
    protected static IConfigure cfg;

    /**
     * Keyed by UI position, not bus address; lookups by bus address go through NodeAt's linear
     * scan.
     */
    private Map<Integer, DeviceNode> deviceNodes = Collections.synchronizedMap(new ConcurrentHashMap<>());

    public List<Integer> uiPositions = new ArrayList<>();

    /**
     * Per-address latch of the last reported state, indexed by bus address minus one, so addresses
     * must lie in 1..256; 0 means nothing latched, and a nonzero value suppresses repeated alarms
     * until it is cleared.
     */
    private int[] devicesState = new int[256];

    /**
     * deviceNode and entry are scratch fields overwritten by the node loops in NotifyResetFault,
     * RecvFrame and DataToNodeState, so after any of those calls they hold only the last node
     * visited.
     */
    private DeviceNode deviceNode = null;

    private Map.Entry<Integer, DeviceNode> entry = null;

    /**
     * Keyed by UI position like deviceNodes; AddLinkageNode overwrites without comparison, and
     * only its size is read, in DataToNodeState.
     */
    private Map<Integer, DeviceNode> linkageNodes = new HashMap<Integer, DeviceNode>();

    private Object lock = new Object();

    public boolean closeLed;

    public boolean openLed;

    /**
     * While true, RealTimeMonitor sends one extra read at 0x0100 and clears it; setting it true
     * again requests another read.
     */
    public boolean readVersion = true;

    public boolean isSJ = true;

    public int devNum = 0;

    /**
     * Calling GetCfg here builds the shared PMCfg on first construction; its register-address list
     * is turned into the parameter map so that DataAnalysis writes into keys prepared ahead of
     * time.
     */
    public LoopCard() {
        if (GetCfg() != null) {
            initMapParms(DeviceSupport.ListToMapParms(((PMCfg) GetCfg()).listParms));

        }
    }

    /**
     * Reads from the ADD_MACADDR1 config address with count C8 (200 registers), then pauses 30 ms
     * before returning; an interrupt during the pause is printed and not re-raised.
     */
    public void ReadMacAddress(boolean syncMode) {
        int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_MACADDR1", "hex"), "C8", null);
        SendFrame(sendBuf, syncMode, dataLen);
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void Detection(boolean syncMode) {
        int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_TPYE_START", "hex"), "64", null);
        SendFrame(sendBuf, syncMode, dataLen);
    }

    @Override
    public void Version(boolean syncMode) {
        int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_VERSION_START", "hex"), "64", null);
        SendFrame(sendBuf, syncMode, dataLen);
    }

    /**
     * Count 1A is 26, the length DataAnalysis stores for a reply starting at 0x601, the block that
     * triggers LoopCardStateCheck.
     */
    public void ReadLoopCardData(boolean syncMode) {//回路卡
        int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_LOOPCARD_START", "hex"), "1A", null);
        SendFrame(sendBuf, syncMode, dataLen);
    }

    private boolean loopCardOfflineHappen;

    public boolean getLoopCardOffline() {
        return loopCardOfflineHappen;
    }

    /**
     * Zeroes every latch so the next fault reported for any address is treated as new again.
     */
    public void ClearState() {
        for (int i = 0; i < devicesState.length; i++) {
            devicesState[i] = 0;
        }
    }

    /**
     * Each node has a 16-register block from 0x1800: address 3 gives 0x1800 + 2*16 = 0x1820.
     * Address 200 gives 0x2470, still inside the 0x1800..0x247F range that DataAnalysis stores 16
     * values for. The request is always sent asynchronously.
     */
    public void ReadNowData(int addr) {
        int beginaddr = (addr - 1) * 16 + 0x1800;//0x1800+(n-1)*0x10
        String HexAddr = Algorithm.WordToHexString(beginaddr);
        int dataLen = GenReadFrameData(HexAddr, "10", null);
        SendFrame(sendBuf, false, dataLen);
    }

    /**
     * Each node has a 12-register block from 0xC00 and this reads the single register at offset 5:
     * address 2 gives 0xC00 + 12 + 5 = 0xC11. OPTSet writes the same register.
     */
    public void ReadOPTState(int addr) {
        int beginaddr = (addr - 1) * 12 + 0xc00 + 5;//5+0xc00+(n-1)*0xC
        String HexAddr = Algorithm.WordToHexString(beginaddr);
        int dataLen = GenReadFrameData(HexAddr, "1", null);
        SendFrame(sendBuf, false, dataLen);
    }

    @Override
    public void SyncParms(boolean syncMode) {

    }

    @Override
    public void ResetFault(boolean syncMode) {

    }

    /**
     * Local fault state is cleared before the write is sent. NodeAt is dereferenced directly, so
     * addr must belong to a stored node.
     */
    @Override
    public void Reset(int addr, boolean syncMode) {

        NodeAt(addr).hasfault = false;
        NodeAt(addr).setFdmStat(FDMStat.NORMAL);
        List<String> listvalue = new ArrayList<String>();
        int index;
        // Two addresses share one register at 0x300 + (addr - 1) / 2, for example 5 and 6 both map
        // to 0x302. The odd address writes "8" and the even one "800", which places the same
        // pattern one byte higher.
        if (addr % 2 == 0)
            listvalue.add("800");
        else
            listvalue.add("8");
        index = 0x300 + (addr - 1) / 2;
        String hexIndex = Algorithm.WordToHexString(index);
        int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
        SendFrame(writeBuf, syncMode, dataLen);
    }

    /**
     * The node at bus address addr (deviceNodes is keyed by UI position), or null.
     */
    private DeviceNode NodeAt(int addr) {
        for (DeviceNode dn : deviceNodes.values()) {
            if (dn.getAddress() == addr) {
                return dn;
            }
        }
        return null;
    }

    /**
     * Same register pairing as Reset: address 7 writes "4" and address 8 writes "400", both to
     * 0x303. Local fault state is cleared first, and the node must exist.
     */
    public void FaultReset(int addr, boolean syncMode) {
        NodeAt(addr).hasfault = false;
        NodeAt(addr).setFdmStat(FDMStat.NORMAL);
        List<String> listvalue = new ArrayList<String>();
        int index;
        if (addr % 2 == 0)
            listvalue.add("400");
        else
            listvalue.add("4");
        index = 0x300 + (addr - 1) / 2;
        String hexIndex = Algorithm.WordToHexString(index);
        int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
        SendFrame(writeBuf, syncMode, dataLen);
    }

    /**
     * Sends a single notify frame with "8" at 0x300, then clears the fault flag, FDM state and
     * latch of every stored node. This is done locally without waiting for a reply.
     */
    public void NotifyResetFault(boolean syncMode) {
        List<String> listvalue = new ArrayList<String>();
        listvalue.add("8");
        int dataLen = GenNotifyFrameData(Algorithm.WordToHexString(0x300), listvalue, null);
        SendFrame(sendBuf, syncMode, dataLen);
        Iterator<Map.Entry<Integer, DeviceNode>> it = this.deviceNodes.entrySet().iterator();
        while (it.hasNext()) {
            entry = it.next();
            deviceNode = entry.getValue();
            deviceNode.hasfault = false;
            deviceNode.setFdmStat(FDMStat.NORMAL);
            devicesState[deviceNode.getAddress() - 1] = 0;
        }
    }

    /**
     * A node already at the same UI position is replaced only when CompareNodes reports a
     * different MAC or type. When they match, the stored object and its accumulated state, such as
     * hasfault and its last status, are kept.
     */
    public void AddDeviceNode(DeviceNode dn) {
        if (deviceNodes.containsKey(dn.getUiPosition())) {
            if (CompareNodes(deviceNodes.get(dn.getUiPosition()), dn) == false) {
                deviceNodes.put(dn.getUiPosition(), dn);
            }
        } else {
            deviceNodes.put(dn.getUiPosition(), dn);
        }
    }

    public void ClearDeviceState(int address) {
        devicesState[address - 1] = 0;
    }

    /**
     * Removes whatever node sits at dn's UI position, even if it is a different object from dn.
     */
    public void RemoveDeviceNode(DeviceNode dn) {
        if (deviceNodes.containsKey(dn.getUiPosition())) {
            deviceNodes.remove(dn.getUiPosition());
        }
    }

    public void ClearDeviceNode() {
        deviceNodes.clear();
    }

    public void AddLinkageNode(DeviceNode dn) {
        linkageNodes.put(dn.getUiPosition(), dn);
    }

    public void ClearLinkageNode() {
        linkageNodes.clear();
    }

    /**
     * Returns the live map, not a copy, so callers' changes affect the nodes that RecvFrame and
     * DataToNodeState walk.
     */
    public Map<Integer, DeviceNode> getDeviceNodes() {
        return deviceNodes;
    }

    /**
     * Two nodes count as the same device when both the MAC address and the type ID match.
     */
    public boolean CompareNodes(DeviceNode dn1, DeviceNode dn2) {
        return dn1.getMacAddr() == dn2.getMacAddr()
                && dn1.getTypeID() == dn2.getTypeID();
    }

    /**
     * Offline example: the first offline call records the time and sends nothing. Calls within the
     * next 20000 ms also send nothing, and the first call after that resets the timer and sends
     * one ReadLoopCardData. Going back online resets offlineStart to 0, so a later offline period
     * starts a fresh 20 s wait.
     */
    @Override
    public void RealTimeMonitor(boolean syncMode) {

        if (this.getDevStat() == DeviceStat.Offline) {
            // while offline, poll the loop card at most every 20 seconds
            if (offlineStart == 0) {
                offlineStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - offlineStart > 20000) {
                offlineStart = System.currentTimeMillis();
                this.ReadLoopCardData(false);
            }
        } else {
            offlineStart = 0;
            this.ReadLoopCardData(false);//回路卡实时监控值
            // Rechecked after the loop-card read so that a transition to Offline caused by that
            // send skips the rest of the poll.
            if (this.getDevStat() != DeviceStat.Offline) {
                // Reads ADD_ALARM1_VALUE and ADD_INPUT1 through ADD_ALARM6_VALUE and ADD_INPUT6,
                // which is up to 12 reads of 200 registers. Any send that leaves the device
                // Offline aborts the remaining reads, the version read and the ADD_ALARM read.
                for (int i = 1; i <= 6; i++) {
                    int dataLen = GenReadFrameData(
                            GetDeviceCfgNode("ADD_ALARM" + i + "_VALUE", "hex"), "C8", null);
                    SendFrame(sendBuf, syncMode, dataLen);
                    if(this.getDevStat() == DeviceStat.Offline)return;
                    dataLen = GenReadFrameData(
                            GetDeviceCfgNode("ADD_INPUT" + i, "hex"), "C8", null);
                    SendFrame(sendBuf, syncMode, dataLen);
                    if(this.getDevStat() == DeviceStat.Offline)return;
                }
                if (readVersion) {
                    readVersion = false;
                    SendFrame(sendBuf, syncMode, GenReadFrameData("0100", "64", null));
                }
                int dataLen = GenReadFrameData(GetDeviceCfgNode("ADD_ALARM", "hex"), "64", null);
                SendFrame(sendBuf, syncMode, dataLen);
            }
        }
    }

    @Override
    protected void RecvFrame(RecvResult result, int[] frameData) {
        if (result == RecvResult.Success) {
            if (Protocol.READ == frameData[2]) {
                DataAnalysis(frameData, mapParms);
                if (Algorithm.CombineTwoBytes(frameData[0], frameData[1]) == 0xB00) {
                    DataToNodeState();
                }
            }
        } else if (frameData != null) {
            switch (frameData[2]) {

            }
        } else if (result == RecvResult.Fault) {
            // This branch is reached only when the result is Fault and frameData is null. One
            // ExceptionEvents object is reused and its per-node fields are overwritten before each
            // save. Every node is marked OFFLINE, but alarm, LED, fault count and record happen
            // only for nodes whose latch was 0, outside demo mode, and not already flagged
            // hasfault.
            Iterator<Map.Entry<Integer, DeviceNode>> it = this.deviceNodes.entrySet().iterator();
            if (ee == null)
                ee = new ExceptionEvents();
            ee.setBusNo(this.getBusNo());
            ee.setExceptionType("故障");
            ee.setHappenTime(MainActivity.date);
            while (it.hasNext()) {

                entry = it.next();
                deviceNode = entry.getValue();
                // each node's record carries that node's position, type and address
                ee.setInstallPosition(deviceNode.getPosition());
                ee.setTypeID(deviceNode.getTypeID());
                ee.setAddress(deviceNode.getAddress());
                ee.setExceptionContent("断路故障");
                deviceNode.setFdmStat(FDMStat.OFFLINE);
                // The latch is set to 1 even in demo mode, so a repeated fault reply does not
                // re-raise the node until NotifyResetFault, ClearState or ClearDeviceState zeroes
                // it.
                if (devicesState[deviceNode.getAddress() - 1] == 0) {
                    devicesState[deviceNode.getAddress() - 1] = 1;
                    if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")) {
                        if (deviceNode.hasfault == false) {
                            deviceNode.hasfault = true;
                            MCFacade.Instance().GetCTL().CTLAlarm(true, false);
                            MContext.Instance().GetCTL().CTLFaultLed(true, false);
                            IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
                            ee.SaveException();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set on the rising edge of the short-circuit bit and cleared on its falling edge in
     * LoopCardStateCheck; getConnectFault exposes it.
     */
    private boolean disconnectFaultHappen;
    private int disconnectCount;

    public boolean getConnectFault() {
        return disconnectFaultHappen;
    }

    /**
     * Created lazily and shared by RecvFrame and LoopCardStateCheck, so each save records whatever
     * fields were last set on it.
     */
    private ExceptionEvents ee;
    Iterator<Map.Entry<Integer, DeviceNode>> it;

    /**
     * For each node the state register key is the decimal string of 0xB00 + address - 1: address 5
     * gives 0xB04, key "2820", matching how DataAnalysis keys values. Nodes whose state key has no
     * stored value are skipped.
     */
    private void DataToNodeState() {
        try {
            disconnectCount = 0;
            it = this.deviceNodes.entrySet().iterator();
            while (it.hasNext()) {
                entry = it.next();
                deviceNode = entry.getValue();
                if (deviceNode == null) {
                    Log.i("deviceNode", "null");
                }

                // state of node n is stored at register 0xB00 + (n - 1)
                if (mapParms.get((deviceNode.getAddress() + 0xB00 - 1) + "") != null)
                {
                    deviceNode.SetStateAnalysis(mapParms);
                    // An unchanged status skips the node unless its alarmcount is 2, which forces
                    // reprocessing of a repeated status.
                    if (mapParms.get((deviceNode.getAddress() + 0xB00 - 1) + "") == deviceNode.getLastStatue()
                            && deviceNode.alarmcount != 2) {
                        continue;
                    }
                    deviceNode.setLastStatue(mapParms.get((deviceNode.getAddress() + 0xB00 - 1) + ""));
                    // The node's CHAttr entries are snapshotted into the shared keys field each
                    // time a node's status changes.
                    keys = deviceNode.getCHAttr().entrySet().toArray();

                    if (deviceNode.isDisconnect()) {
                        // The OR test fires only when the new status has a bit the latch lacks.
                        // With latch 0x01, status 0x03 gives 0x03 != 0x01 and raises; status 0x01
                        // does not. The latch is then replaced by the status rather than ORed, so
                        // bits that dropped out are forgotten.
                        if ((devicesState[deviceNode.getAddress() - 1] | deviceNode.getLastStatue()) != devicesState[deviceNode.getAddress() - 1]) {
                            deviceNode.hasfault = true;
                            devicesState[deviceNode.getAddress() - 1] = deviceNode.getLastStatue();
                            // With syncAlarm Y and demo N, the alarm, fault LED and OpenDO are
                            // driven with a 50 ms pause between each step. In this disconnect
                            // branch the fault count is raised whatever those settings are.
                            if (MCFacade.Instance().GetSysCfgAttr("syncAlarm", "value").equals("Y") && MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("N")) {

                                ((FDMCTL) MCFacade.Instance().GetCTL()).Alarm(true, false);
                                Thread.sleep(50);
                                ((FDMCTL) MCFacade.Instance().GetCTL()).FaultLed(true, false);

                                Thread.sleep(50);
                                ((FDMCTL) MCFacade.Instance().GetCTL()).OpenDO(false);

                            }
                            IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
                        }
                    } else if (deviceNode.pmStat == PMStat.FAULT || deviceNode.pmStat == PMStat.ALARM || (deviceNode.pmStat == PMStat.LOST)) {
                        // Same new-bit test as the disconnect branch, applied to FAULT, ALARM and
                        // LOST states.
                        if ((devicesState[deviceNode.getAddress() - 1] | deviceNode.getLastStatue()) != devicesState[deviceNode.getAddress() - 1]) {
                            deviceNode.hasfault = true;
                            devicesState[deviceNode.getAddress() - 1] = deviceNode.getLastStatue();
                            if (MCFacade.Instance().GetSysCfgAttr("syncAlarm", "value").equals("Y") && MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("N")) {

                                ((FDMCTL) MCFacade.Instance().GetCTL()).Alarm(true, false);
                                Thread.sleep(50);
                                ((FDMCTL) MCFacade.Instance().GetCTL()).FaultLed(true, false);

                                Thread.sleep(50);
                                ((FDMCTL) MCFacade.Instance().GetCTL()).OpenDO(false);
                                // Unlike the disconnect branch, the fault count here rises only
                                // when syncAlarm is Y and demo is N.
                                IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
                            }


                            // An ALARM state also lights the fire LED, independent of the
                            // syncAlarm and demo settings.
                            if (deviceNode.pmStat == PMStat.ALARM) {
                                ((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(LEDStat.LIGHT, true, false);

                            }

                        }
                    }

                }
            }
            if (disconnectCount == this.deviceNodes.size() - linkageNodes.size()) {
                if (deviceNodes.size() > 0)
                    ;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Time of the last offline poll, or 0 while online or before the offline timer has started;
     * RealTimeMonitor reads and updates it.
     */
    public long offlineStart = 0;
    /**
     * ReadAck.Over sets this back to true when its interaction finishes, whether or not it timed
     * out.
     */
    private boolean writeComplete = true;
    private int rightCount = 0;

    /**
     * Callbacks for a loop-card read interaction. LoopCardTask builds a read of count d (13
     * registers) from ADD_ACK_START into the supplied buffer. Profiler accepts only a successful
     * read reply starting at 0x500, the 13-register block DataAnalysis stores. Over marks
     * writeComplete.
     */
    private class ReadAck implements ILoopCardInteraction {

        @Override
        public void Receiver(int busNo, int address, RecvResult result, int[] frameData) {

        }

        @Override
        public int LoopCardTask(byte[] sendBuf) {
            return MContext.Instance().getIProl().GenReadFrameData(
                    GetDeviceCfgNode("ADD_ACK_START", "hex"), "d", null, sendBuf);
        }

        @Override
        public void Over(boolean isTimeOut, Map<Integer, Boolean> loopCardInterStat) {
            writeComplete = true;
        }

        @Override
        public boolean Profiler(int busNo, int address, RecvResult result, int[] frameData) {
            boolean flag = false;
            if (result == RecvResult.Success) {
                if (Protocol.READ == frameData[2]) {
                    if (Algorithm.CombineTwoBytes(frameData[0], frameData[1]) == 0x500) {
                        flag = true;
                    }
                }
            }
            return flag;
        }

    }

    public long totalMsgCnt;

    /**
     * Runs right after the 26 registers from 0x601 are stored. Key "1537" is 0x601, and the mask
     * 0x01 << 1 = 0x02 tests bit 1. On the bit's rising edge, one record is saved and the alarm
     * and fault LED are turned on. On its falling edge, the fault count for code 201 is lowered.
     */
    private void LoopCardStateCheck() {
        // bit 1 of register 0x601 signals a loop card short circuit
        if ((mapParms.get("1537") & (0x01 << 1)) == (0x01 << 1)) {
            if (!disconnectFaultHappen) {
                if (ee == null)
                    ee = new ExceptionEvents();
                ee.setBusNo(this.getBusNo());
                ee.setExceptionType("故障");
                ee.setInstallPosition("");
                ee.setTypeID(100);
                ee.setExceptionContent("回路卡短路");
                ee.setHappenTime(MainActivity.date);
                disconnectFaultHappen = true;
                MCFacade.Instance().GetCTL().CTLAlarm(true, false);
                MContext.Instance().GetCTL().CTLFaultLed(true, false);
                ee.SaveException();
            }
        } else if (disconnectFaultHappen) {
            disconnectFaultHappen = false;
            MCFacade.Instance().DescFaultNum(this.getBusNo(), 201);
            // Alarm and fault LED go off only when no main-power, battery-power or bus fault is
            // still reported by the controller.
            if (!((FDMCTL) MCFacade.Instance().GetCTL()).MainPWRFault() && !((FDMCTL) MCFacade.Instance().GetCTL()).BatPWRFault() && !((FDMCTL) MCFacade.Instance().GetCTL()).BusFault()) {
                MCFacade.Instance().GetCTL().CTLAlarm(false, false);
                MContext.Instance().GetCTL().CTLFaultLed(false, false);
            }
        }
        // Keys 1547 and 1548 are registers 0x60B and 0x60C, inside the 0x601 block. They are added
        // on every 0x601 reply, so these totals grow with each poll.
        totalLostMsgCnt += mapParms.get("1547");
        totalMsgCnt += mapParms.get("1548");
    }

    public long totalLostMsgCnt;
    Object[] keys;

    public boolean isclosing;

    public boolean autofind;

    /**
     * Writes register 0x061C: "2" when here is true, otherwise "1".
     */
    public void VersionSet(boolean here) {


        List<String> listvalue = new ArrayList<String>();

        if (here) {
            listvalue.add("2");
        } else {
            listvalue.add("1");
        }

        int dataLen = GenWriteFrameData("061C", listvalue, null);
        SendFrame(writeBuf, false, dataLen);

    }

    /**
     * Writes val to offset 5 of the node's 12-register block, the same register ReadOPTState
     * reads: address 1 gives 0xC05.
     */
    public void OPTSet(int addr, String val) {


        List<String> listvalue = new ArrayList<String>();

        listvalue.add(val);
        int beginaddr = (addr - 1) * 12 + 0xc00 + 5;//5+0xc00+(n-1)*0xC
        String HexAddr = Algorithm.WordToHexString(beginaddr);
        int dataLen = GenWriteFrameData(HexAddr, listvalue, null);
        SendFrame(writeBuf, false, dataLen);

    }


    /**
     * listvalue is written to consecutive registers from 0x300, the block in which Reset and
     * FaultReset address two nodes per register.
     */
    public void Fire(List<String> listvalue, boolean syncMode) {
        int index = 0x300;
        String hexIndex = Algorithm.WordToHexString(index);
        int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
        SendFrame(writeBuf, syncMode, dataLen);
    }


    /**
     * One register per address from 0x400: address 1 gives 0x400 and address 10 gives 0x409.
     */
    public void CloseAlarm(String value, int address, boolean syncMode) {
        List<String> listvalue = new ArrayList<String>();
        listvalue.add(value);
        {
            int index = address + 0x400 - 1;
            String hexIndex = Algorithm.WordToHexString(index);
            int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
            SendFrame(writeBuf, syncMode, dataLen);
        }
    }

    /**
     * Writes listvalue from 0x200 + startindex, the same block SetNodeType writes one register per
     * address: startindex 0 starts at 0x200.
     */
    public void CloseAlarm(List<String> listvalue, int startindex, boolean syncMode) {

        {
            int index = startindex + 0x200;
            String hexIndex = Algorithm.WordToHexString(index);
            int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
            SendFrame(writeBuf, syncMode, dataLen);
        }
    }

    /**
     * Writes listvalue starting at offset 1 of the node's 12-register block: address 1 gives 0xC01
     * and address 2 gives 0xC0D. A longer list runs into the following registers, including offset
     * 5 used by OPTSet.
     */
    public void SetParms(List<String> listvalue, int addr) {
        {
            int index = 0xc00 + (addr - 1) * 12 + 1;
            String hexIndex = Algorithm.WordToHexString(index);
            int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
            SendFrame(writeBuf, false, dataLen);
        }
    }

    /**
     * Writes register 0x061A: "1" to start, "0" to stop.
     */
    public void AutoFind(boolean isStart) {


        List<String> listvalue = new ArrayList<String>();

        if (isStart) {
            listvalue.add("1");
        } else {
            listvalue.add("0");
        }

        int dataLen = GenWriteFrameData("061A", listvalue, null);
        SendFrame(writeBuf, false, dataLen);

    }

    /**
     * Writes "1" to register 0x0606 in a single asynchronous frame.
     */
    public void AutoSetAddress() {

        List<String> listvalue = new ArrayList<String>();

        listvalue.add("1");


        int dataLen = GenWriteFrameData("0606", listvalue, null);
        SendFrame(writeBuf, false, dataLen);

    }


    /**
     * typeID must be a decimal integer string, or Integer.parseInt throws NumberFormatException
     * before anything is sent. The value is written as a hex word to 0x200 + address - 1, for
     * example address 4 goes to 0x203.
     */
    public void SetNodeType(String typeID, int address, boolean syncMode) {
        List<String> listvalue = new ArrayList<String>();
        listvalue.add(Algorithm.WordToHexString(Integer.parseInt(typeID)));
        {
            int index = 0x200 + address - 1;
            String hexIndex = Algorithm.WordToHexString(index);
            int dataLen = GenWriteFrameData(hexIndex, listvalue, null);
            SendFrame(writeBuf, syncMode, dataLen);
        }

    }


    @Override
    public void ReadCT(boolean syncMode) {

    }

    @Override
    public void SetCT(boolean syncMode) {

    }


    @Override
    public void ReadAlarmRange(boolean syncMode) {

    }

    /**
     * Writes "1" to register 0x0603; SetComplementCodeOff writes "0" to the same register.
     */
    public void SetComplementCodeOn(boolean syncMode) {
        List<String> listvalue = new ArrayList<String>();
        listvalue.add("1");
        int dataLen = GenWriteFrameData("0603", listvalue, null);
        SendFrame(writeBuf, syncMode, dataLen);
    }

    public void SetComplementCodeOff(boolean syncMode) {
        List<String> listvalue = new ArrayList<String>();
        listvalue.add("0");
        int dataLen = GenWriteFrameData("0603", listvalue, null);
        SendFrame(writeBuf, syncMode, dataLen);
    }

    // stores the registers of a read reply in map, keyed by decimal register address
    private void DataAnalysis(int[] frameData, Map<String, Integer> map) {
        // Register values start at frame byte 5. Each two-byte value is combined from the bytes at
        // 5 + 2i and 6 + 2i: in the 0xB00 block, i = 3 stores key "2819" from bytes 11 and 12. An
        // unlisted start address stores nothing. A frame shorter than its block throws, which is
        // printed, and values stored before that point remain.
        try {
            int beginAddr = Algorithm.CombineTwoBytes(frameData[0], frameData[1]);
            if (beginAddr == 0x100)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x200)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x500)
            {
                // Stores 13 values, keys 0x500..0x50C, the block ReadAck's Profiler matches.
                for (int i = 0; i < 13; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x601)
            {
                // Stores 26 values, 0x601..0x61A, then runs LoopCardStateCheck so it reads this
                // reply's values.
                for (int i = 0; i < 26; i++) {

                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
                LoopCardStateCheck();

            } else if (beginAddr == 0x800)
            {
                // Four bytes per value: i = 0 uses bytes 5..8, giving keys 0x800..0x863 for 100
                // values.
                for (int i = 0; i < 100; i++) {
                    map.put(String.valueOf(i + beginAddr), Algorithm.CombineFourBytes(frameData[(i * 4) + 5], frameData[(i * 4) + 6], frameData[(i * 4) + 7], frameData[(i * 4) + 8]));
                }
            } else if (beginAddr == 0x8c8)
            {
                // second half of the four-byte block continues the keys of the 0x800 block
                for (int i = 0; i < 100; i++) {
                    // Together with the 0x800 reply this fills keys 0x800..0x8C7, which are the
                    // 200 keys PMCfg lists for that range.
                    map.put(String.valueOf(i + 0x864), Algorithm.CombineFourBytes(frameData[(i * 4) + 5], frameData[(i * 4) + 6], frameData[(i * 4) + 7], frameData[(i * 4) + 8]));
                }
            } else if (beginAddr == 0xB00) {
                // 200 state registers, 0xB00..0xBC7, one per address 1..200. RecvFrame follows
                // this branch with DataToNodeState.
                for (int i = 0; i < 200; i++) {

                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2800)
            {
                // 0x2800 and the next eleven starts are each 0xC8 apart. Twelve 200-register
                // replies cover 0x2800 + 2400 = 0x3160, matching the PMCfg range 0x2800..0x315F.
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x28c8)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2990)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2a58)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2b20)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2be8)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2cb0)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2d78)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2e40)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2f08)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x2fd0)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0x3098)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));

                }
            } else if (beginAddr == 0xC00)
            {
                // 0xC00, 0xCC8, 0xD90, 0xE58, 0xF20 and 0xFE8 cover 0xC00 + 1200 = 0x10B0, that is
                // 100 nodes of 12 registers each, the per-node blocks used by SetParms, OPTSet and
                // ReadOPTState.
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0xCC8)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0xD90)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0xE58)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0xF20)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0xFE8)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x10B0)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x1178)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x1240)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x1308)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x13D0)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr == 0x1498)
            {
                for (int i = 0; i < 200; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            } else if (beginAddr >= 0x1800 && beginAddr < 0x2480)
            {
                for (int i = 0; i < 16; i++) {
                    map.put(String.valueOf(i + beginAddr),
                            Algorithm.CombineTwoBytes(frameData[(i * 2) + 5], frameData[(i * 2) + 6]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected IConfigure GetCfg() {
        // Built only once per process, because cfg is static. Later instances reuse the parsed
        // FDM.xml and its register list.
        if (cfg == null) {
            InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");
            cfg = new PMCfg(isCfgStream);
        }
        return cfg;
    }

    /**
     * Loads the XML config and lists the register addresses the parameter map is prepared with.
     * The addresses are stored as decimal strings to match the String.valueOf keys DataAnalysis
     * writes.
     */
    protected class PMCfg extends XmlMode {
        public List<String> listParms;
        @SuppressLint("UseSparseArrays")
        public Map<Integer, String> MapHexIndex;

        public PMCfg(InputStream isCfgStream) {
            LoadCfgFile(isCfgStream);
            // register addresses kept in mapParms
            listParms = new ArrayList<String>();
            // Range sizes: 0x100 and 0x200 have 200 each, 0x601 has 26, 0x800 has 200, 0xC00 has
            // 1200, 0xB00 has 200, 0x1800 has 3200 and 0x2800 has 2400.
            for (int i = 0x100; i < 0x1C8; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0x200; i < 0x2C8; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0x601; i < 0x61B; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0x800; i < 0x8C8; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0xC00; i < 0x10B0; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0x0B00; i < 0x0BC8; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0x1800; i < 0x2480; i++) {
                listParms.add(String.valueOf(i));
            }
            for (int i = 0x2800; i < 0x3160; i++) {
                listParms.add(String.valueOf(i));
            }
            
      
            
        }

    }

    /**
     * At card level these interface methods report nothing: getCHAttr and getPMStat return null,
     * and the alarm and buzzer checks return false.
     */
    @Override
    public Map<Integer, CHAttr> getCHAttr() {
        return null;
    }

    @Override
    public boolean isAlarmAllowed() {
        return false;
    }

    @Override
    public boolean isBuzzerAllowed() {
        return false;
    }

    @Override
    public PMStat getPMStat() {
        return null;
    }

    @Override
    public void SetParms(String type, List<String> values, boolean syncMode) {

    }

    @Override
    public void ReadParms(String type, String action, boolean syncMode) {

    }

}
