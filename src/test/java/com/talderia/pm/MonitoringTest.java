package com.talderia.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talderia.PanelTest;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import org.junit.Test;

public class MonitoringTest extends PanelTest {

	@Test
	public void alarmBitsOfANodeRecordTheValuesAndDriveTheOutputs() throws Exception {
		startMonitoring();
		register(1, 3, 0x10203, 0x2E01, 5);
		board.setParm(1, 3, 3, 2200);
		board.setParm(1, 3, 4, 100);
		board.setMeasure(1, 3, 1, 2600);
		board.setMeasure(1, 3, 2, 1800);
		board.setMeasure(1, 3, 7, 150);
		main.ReloadDevices();
		board.setState(1, 3, 0x0043);
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		assertTrue(await(() -> card.getDeviceNodes().get(5).pmStat == PMStat.ALARM && events().size() == 3));
		assertEquals("[1/3 故障 电压1 过压 260.0, 1/3 故障 电压2 欠压 180.0, 1/3 故障 电流1 过流 0.15]", events().toString());
		assertTrue(await(() -> board.writes.containsAll(java.util.Arrays.asList("31/254 00F3 0001", "31/254 00F3 0002",
				"31/254 00F3 0080", "31/254 00F3 0004"))));
		assertEquals(1, MCFacade.Instance().GetFaultNum(1));
	}

	@Test
	public void anUnpluggedLoopCardGoesOfflineOnceAndComesBack() throws Exception {
		startMonitoring();
		register(2, 4, 0x20304, 0x2800, 1);
		main.ReloadDevices();
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(2, 2);
		assertTrue(await(() -> card.getDeviceNodes().get(1).getLastStatue() == 0));
		board.unplug(2, 2, true);
		assertTrue(await(() -> card.getDevStat() == DeviceStat.Offline && !events().isEmpty()));
		screens.run(1000);
		assertEquals("[2/4 故障 断路故障 0.0]", events().toString());
		assertEquals(1, MCFacade.Instance().GetFaultNum(2));
		board.unplug(2, 2, false);
		assertTrue(await(() -> card.getDevStat() == DeviceStat.Online));
	}

	@Test
	public void lostBoardPowerIsRecordedOnceAndClears() throws Exception {
		startMonitoring();
		FDMCTL ctl = (FDMCTL) MCFacade.Instance().GetCTL();
		board.set(31, 254, 0xE1, 0);
		assertTrue(await(() -> ctl.getMonitorfault() == 1));
		screens.run(1500);
		assertEquals("[31/254 故障 主电故障 0.0]", events().toString());
		assertTrue(board.writes.contains("31/254 00F3 0080"));
		board.set(31, 254, 0xE1, 1);
		assertTrue(await(() -> ctl.getMonitorfault() == 0 && ctl.mainBoard[0] == 0));
	}
}
