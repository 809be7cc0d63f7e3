/*
 * Runs the whole program against the test's UsbBoard: each test registers nodes, sets board
 * registers, then waits while the panel polls until node states, event records, board writes or
 * fault counts change as expected. Board writes are kept as "bus/address register value" strings,
 * and events are read back oldest first as "bus/address type content value".
 */
package com.talderia.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import com.example.pmsys.R;
import com.talderia.PanelTest;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import com.talderia.pm.entities.PhyDevices;
import com.talderia.pmsys.LoginActivity;
import com.talderia.pmsys.SendMessageActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MonitoringTest extends PanelTest {

	@Test
	public void alarmBitsOfANodeRecordTheValuesAndDriveTheOutputs() throws Exception {
		startMonitoring();
		// Bus 1, address 3, MAC 0x10203, type 0x2E01, in cell 5, which is the key used to read the
		// node back.
		register(1, 3, 0x10203, 0x2E01, 5);
		board.setParm(1, 3, 3, 2200);
		board.setParm(1, 3, 4, 100);
		// Voltages are scaled by ten and the current by a thousand: 2600 is recorded as 260.0 and
		// 150 as 0.15.
		board.setMeasure(1, 3, 1, 2600);
		board.setMeasure(1, 3, 2, 1800);
		board.setMeasure(1, 3, 7, 150);
		main.ReloadDevices();
		// 0x0043 sets bits 0, 1 and 6, one for each of the three events expected.
		board.setState(1, 3, 0x0043);
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		assertTrue(await(() -> card.getDeviceNodes().get(5).pmStat == PMStat.ALARM && events().size() == 3));
		assertEquals("[1/3 故障 电压1 过压 260.0, 1/3 故障 电压2 欠压 180.0, 1/3 故障 电流1 过流 0.15]", events().toString());
		assertTrue(await(() -> board.writes.containsAll(Arrays.asList("31/254 00F3 0001", "31/254 00F3 0002",
				"31/254 00F3 0080", "31/254 00F3 0004"))));
		// Three events from one node still count as one fault on bus 1.
		assertEquals(1, MCFacade.Instance().GetFaultNum(1));
	}

	@Test
	public void anUnpluggedLoopCardGoesOfflineOnceAndComesBack() throws Exception {
		board.set(2, 2, 0x103, 0x0102);
		startMonitoring();
		register(2, 4, 0x20304, 0x2800, 1);
		main.ReloadDevices();
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(2, 2);
		assertTrue(await(() -> card.getDeviceNodes().get(1).getLastStatue() == 0));
		// bus 2 is not the shown bus: its nodes' versions come from the card's first online cycle
		assertEquals(0x0102, (int) card.getMapParms().get("259"));
		// After offline is reached, one more second of polling checks that only one open-circuit
		// event is written.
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
		// Register 0xE1 of the main board at 31/254 at 0 is lost main power; plugIn set it to 1.
		board.set(31, 254, 0xE1, 0);
		assertTrue(await(() -> ctl.getMonitorfault() == 1));
		screens.run(1500);
		assertEquals("[31/254 故障 主电故障 0.0]", events().toString());
		assertTrue(board.writes.contains("31/254 00F3 0080"));
		board.set(31, 254, 0xE1, 1);
		assertTrue(await(() -> ctl.getMonitorfault() == 0 && ctl.mainBoard[0] == 0));
	}

	@Test
	public void aReleasedFireLinkageIsRecordedWithItsTime() throws Exception {
		startMonitoring();
		((FDMCTL) MCFacade.Instance().GetCTL()).FireCtl(false);
		assertTrue(await(() -> events().contains("31/254 事件 消防联动解除 0.0")));
		Cursor c = MCFacade.Instance().GetDataBase().rawQuery("SELECT HappenTime FROM ExceptionEvents", null);
		c.moveToFirst();
		assertNotNull(c.getString(0));
		c.close();
	}

	@Test
	public void soundOffFaultResetAndSelfTestReachTheBoard() throws Exception {
		File printer = File.createTempFile("printer", ".txt");
		// printerPort names a temporary file so the printed self-test text can be read back.
		startMonitoring("printerPort", printer.getPath());
		register(1, 1, 0x10101, 0x2800, 1);
		main.ReloadDevices();
		board.setMeasure(1, 1, 1, 2600);
		board.setState(1, 1, 0x0001);
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		assertTrue(await(() -> card.getDeviceNodes().get(1).pmStat == PMStat.ALARM));
		// Clearing the state lets the fault reset below return the node to NORMAL.
		board.setState(1, 1, 0);
		screens.press(main.findViewById(R.id.imgsoundoff), 100);
		assertTrue(await(() -> board.writes.contains("31/254 00F4 0001")));

		screens.press(main.findViewById(R.id.imgfaultrest), 100);
		// Fault reset first opens the login screen; the reset runs only after the right password
		// is entered.
		assertEquals(LoginActivity.class, screens.top().getClass());
		((EditText) screens.top().findViewById(R.id.editTextinput)).setText("1234");
		screens.press(R.id.buttonok);
		assertTrue(await(() -> card.getDeviceNodes().get(1).pmStat == PMStat.NORMAL
				&& board.writes.contains("1/255 0300 0008")));
		assertTrue(board.writes.containsAll(Arrays.asList("31/254 00F4 0002", "31/254 00F4 0080", "31/254 00E1 0001")));
		assertEquals(0, MCFacade.Instance().GetFaultNum(1));

		screens.press(main.findViewById(R.id.imgselftest), 100);
		assertTrue(await(() -> board.writes.contains("31/254 00F5 0001")));
		assertTrue(new String(Files.readAllBytes(printer.toPath()), "GB2312").contains("自检完成"));
		assertTrue(await(() -> screens.top() instanceof SendMessageActivity));
		assertTrue(screens.screen().contains("主机正在进行自检"));
	}

	@Test
	public void autoFindRegistersANewNodeOnTheGrid() throws Exception {
		startMonitoring("autofind", "Y");
		board.setNode(1, 2, 0x10202, 0x2C00);
		// Auto-find: with a new node at address 2 on bus 1 and register 0x61A of card 1/1 at 1,
		// the panel places it in cell 1, saves its PhyDevices row and writes 0001 back to that
		// register.
		board.set(1, 1, 0x61A, 1);
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		assertTrue(await(() -> card.getDeviceNodes().containsKey(1)));
		assertEquals(2, card.getDeviceNodes().get(1).getAddress());
		assertTrue(PhyDevices.pd.HasDev(0x10202));
		assertTrue(board.writes.contains("1/1 061A 0001"));
	}
}
