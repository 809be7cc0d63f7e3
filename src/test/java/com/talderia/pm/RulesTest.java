/*
 * Checks monitoring rules on MCFacade alone, configured in setUp with two buses, a fault count of
 * 3, the mc.db database with its ExceptionEvents table and a fresh FDMCTL: when a loop card goes
 * offline, when a node's alarm bits are recorded, and how faults are counted per bus.
 */
package com.talderia.pm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.pm.devices.PM_TPV_FW;
import com.talderia.pm.entities.ExceptionEvents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The rules that monitoring rests on, on the framework as MainActivity sets it up. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final MCFacade mc = MCFacade.Instance();
	private FDMCTL ctl;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		mc.Init(context, new FDMFactory(), "FDMSys.xml");
		mc.SetAppCfg(AppCfgParms.BUSAMOUNT, "2");
		mc.SetAppCfg(AppCfgParms.FAULTCNT, "3");
		mc.SetDevPool("128");
		mc.OpenDataBase("mc.db");
		ExceptionEvents.ee.CreateTable();
		ctl = new FDMCTL();
		mc.SetCTL(ctl);
	}

	private int records() {
		Cursor c = mc.GetDataBase().rawQuery("SELECT count(*) FROM ExceptionEvents", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void aCardIsOfflineOnlyAfterFaultTestCntMissedReplies() {
		mc.AddDevice(1, 1, "LoopCard");
		LoopCard card = (LoopCard) mc.GetDevice(1, 1);
		for (int address = 1; address <= 2; address++) {
			DeviceNode node = new PM_TPV_FW();
			node.setBusNo(1);
			node.setAddress(address);
			node.setUiPosition(address);
			card.AddDeviceNode(node);
		}
		// One answer to a read of register 0x0B00 puts the card online; two misses keep it online
		// and the third, matching FAULTCNT 3, takes it offline and records one event per node,
		// addresses 1 and 2.
		card.Answered(new int[] { 0x0B, 0, 3, 0, 1, 0, 0 });
		card.NotAnswered();
		card.NotAnswered();
		assertEquals(DeviceStat.Online, card.getDevStat());
		card.NotAnswered();
		assertEquals(DeviceStat.Offline, card.getDevStat());
		assertEquals(2, records());
		Cursor c = mc.GetDataBase().rawQuery("SELECT Address FROM ExceptionEvents ORDER BY Address", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.moveToNext();
		assertEquals(2, c.getInt(0));
		c.close();
		// Any answer, here to a write of register 0x0601, brings the card back online.
		card.Answered(new int[] { 6, 1, 0x10, 0, 1 });
		assertEquals(DeviceStat.Online, card.getDevStat());
	}

	@Test
	public void alarmBitsAreRecordedOnTheSecondPollOnly() {
		DeviceNode node = new PM_TPV_FW();
		node.setAddress(1);
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Keys are register numbers in decimal: 2816 is 0x0B00, the register the loop card reads
		// above, here with bit 0 set.
		map.put("2816", 0x0001);
		map.put("10240", 2500);
		map.put("3075", 2200);
		node.SetStateAnalysis(map);
		assertEquals(PMStat.NORMAL, node.pmStat);
		assertEquals(0, records());
		// The first poll left the node NORMAL with nothing recorded; the second raises ALARM and
		// records one event, and a third with the same bits adds none.
		node.SetStateAnalysis(map);
		assertEquals(PMStat.ALARM, node.pmStat);
		assertEquals(1, records());
		node.SetStateAnalysis(map);
		assertEquals(1, records());
	}

	@Test
	public void aNodeCountsOnceInItsBusUntilCleared() {
		// A node is counted once however often it is added: bus 2 holds nodes 5 and 6, so 2, and
		// bus 1 stays 0.
		ctl.IncFaultNum(2, 5);
		ctl.IncFaultNum(2, 5);
		ctl.IncFaultNum(2, 6);
		ctl.IncFaultNum(3, 1);
		assertEquals(2, mc.GetFaultNum(2));
		assertEquals(0, mc.GetFaultNum(1));
		mc.DescFaultNum(2, 5);
		assertEquals(1, mc.GetFaultNum(2));
		ctl.SetFaultNum();
		mc.DescFaultNum(2, 6);
		ctl.IncAlarmNum(1, 1);
		ctl.SetAlarmNum();
		ctl.DescAlarmNum(1, 1);
		mc.ResetFaultNum();
		assertEquals(0, mc.GetFaultNum(2));
	}
}
