/*
 * Exercises the node, parameter, current-fault and history screens, and the raw board and
 * loop-card calls. openNode seeds one node, waits for its parameters and touches its grid cell.
 * Other tests check the register writes recorded in board.writes, the texts on screen, and that
 * threads started by a screen are stopped when it goes away.
 */
package com.talderia.pmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.pmsys.R;
import com.talderia.PanelTest;
import com.talderia.controls.MainView;
import com.talderia.controls.RecordListItem;
import com.talderia.mcframe.MCFacade;
import com.talderia.pm.FDMCTL;
import com.talderia.pm.LoopCard;
import com.talderia.pm.entities.ExceptionEvents;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ScreensTest extends PanelTest {

	/** A PM_D4 node at bus 1 address 3 in cell 5, CT 10, rated 220 V, and its screen opened by touch. */
	private void openNode() throws Exception {
		startMonitoring();
		register(1, 3, 0x10303, 0x2E01, 5);
		// Parameter 1 is CT 10, parameter 3 the rated 220.0 V, parameter 6 the upper limit 242.0
		// V; values are in tenths.
		board.setParm(1, 3, 1, 10);
		board.setParm(1, 3, 3, 2200);
		board.setParm(1, 3, 6, 2420);
		board.setMeasure(1, 3, 1, 2305);
		main.ReloadDevices();
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		// Waits until the CT value has been read back, so the node screen opens with its
		// parameters loaded.
		assertTrue(await(() -> card.getMapParms().get("3097") == 10));
		MainView grid = main.findViewById(R.id.buttonc7);
		screens.run(1600);
		// The x offset is the centre of the fifth of ten equal columns, where cell 5 lies.
		screens.press(grid, grid.getWidth() / 10 * 4.5f, 53, 100);
		assertEquals(DeviceInfoActivity2.class, screens.top().getClass());
	}

	@Test
	public void aNodeScreenShowsLiveValuesAndSendsResetAndFaultReset() throws Exception {
		openNode();
		assertTrue(await(() -> screens.screen().contains("230.5V")));
		// 2305, 2200 and 2420 in tenths show as 230.5, 220.0 and 242.0 V.
		assertTrue(screens.screen(), screens.screen().contains("电压1 | 230.5V | 220.0V | 242.0V"));
		screens.press(R.id.buttonreset);
		screens.press(R.id.buttonfaultreset);
		assertTrue(await(() -> board.writes.contains("1/1 0301 0008") && board.writes.contains("1/1 0301 0004")));
		// Recreating the screen must leave as many of its threads alive as before, so the old
		// instance's threads stop.
		long threads = threadsOf(DeviceInfoActivity2.class);
		screens.top().recreate();
		screens.run(200);
		assertTrue(await(() -> threadsOf(DeviceInfoActivity2.class) == threads));
	}

	/** The live threads that a screen of this class started. */
	private long threadsOf(Class<?> screen) {
		// Only threads whose class is nested in the screen's class are counted, such as its
		// anonymous Thread subclasses.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(screen.getName() + "$")).count();
	}

	@Test
	public void theParameterScreenWritesTheNodeAndSavesItsPosition() throws Exception {
		openNode();
		screens.press(R.id.buttonsetting);
		assertEquals(ParmsActivity2.class, screens.top().getClass());
		// Tapping the rated-value field opens the number pad, and 230 is typed there.
		screens.press(R.id.editTextsetedu);
		assertEquals(NumbersActivity.class, screens.top().getClass());
		screens.press("清除");
		screens.press("2");
		screens.press("3");
		screens.press("0");
		screens.press("确定");
		screens.run(200);
		assertEquals(ParmsActivity2.class, screens.top().getClass());
		((EditText) screens.top().findViewById(R.id.editTextinstallposition)).setText("泵房");
		int toasts = ShadowToast.shownToastCount();
		screens.press(R.id.buttonok);
		// 000A is the CT 10, 08FC is 2300 (the 230.0 V typed in) and 0974 is the 2420 limit.
		assertTrue(await(() -> board.writes.contains("1/1 0C19 000A 0000 08FC 0000 0000 0974 0000 0000")));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		((EditText) screens.top().findViewById(R.id.editTextinstallposition)).setText("泵房二");
		screens.press(R.id.buttonok);
		// The second save updates the single Positions row and adds none.
		Cursor c = MCFacade.Instance().GetDataBase().rawQuery("SELECT DeviceDesc FROM Positions", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("泵房二", c.getString(0));
		screens.press(R.id.textViewexit);
		// Leaving the parameter screen shows the new position on the node screen, and reopening
		// the parameter screen loads it.
		assertTrue(await(() -> screens.screen().contains("安装位置 | 泵房二")));
		screens.press(R.id.buttonsetting);
		assertEquals("泵房二", ((EditText) screens.top().findViewById(R.id.editTextinstallposition)).getText().toString());
	}

	@Test
	public void currentFaultsListTheSupplyInterruption() throws Exception {
		startMonitoring();
		register(1, 2, 0x10202, 0x2800, 2);
		main.ReloadDevices();
		board.setState(1, 2, 0x0007);
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		// The node's state raises a supply-interruption fault event for bus 1, address 2.
		assertTrue(await(() -> events().contains("1/2 故障 供电中断 0.0")));
		screens.press(main.findViewById(R.id.imgnow), 100);
		assertEquals(FaultNowActivity2.class, screens.top().getClass());
		assertTrue(await(() -> screens.screen().contains("供电中断故障总数: 1")));
		assertTrue(screens.screen().matches("(?s).*1 +2 +供电中断.*"));
		// With one fault there is no next page, so the screen stays.
		screens.press(R.id.buttonnext);
		assertEquals(FaultNowActivity2.class, screens.top().getClass());
		long threads = threadsOf(FaultNowActivity2.class);
		screens.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screens.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		screens.run(200);
		assertEquals(MainActivity.class, screens.top().getClass());
		// Going back ends the fault screen's thread, so one fewer remains.
		assertTrue(await(() -> threadsOf(FaultNowActivity2.class) == threads - 1));
	}

	@Test
	public void theHistoryIsPagedTenAPage() throws Exception {
		startMonitoring();
		for (int i = 1; i <= 25; i++) {
			ExceptionEvents e = new ExceptionEvents();
			e.setBusNo(1);
			e.setAddress(i);
			e.setExceptionType("故障");
			e.setExceptionContent("记录" + i);
			// Each record is one second later than the last, so record 25 is the newest and comes
			// first.
			e.setHappenTime(new java.util.Date(1700000000000L + i * 1000L));
			e.SaveException();
		}
		screens.press(main.findViewById(R.id.imghistiry), 100);
		RecordListActivity history = (RecordListActivity) screens.top();
		LinearLayout rows = history.findViewById(R.id.linearlayout1);
		assertEquals(10, rows.getChildCount());
		// 25 records at 10 a page make 3 pages.
		assertTrue(screens.screen(), screens.screen().contains("共 | 25 | 条, 共 | 3 | 页"));
		assertTrue(screens.screen().contains("记录25"));
		EditText pageBox = history.findViewById(R.id.editTextpagenow);
		// A leading zero is refused as bad input, and 9 is beyond the 3 pages.
		pageBox.setText("07");
		screens.press(R.id.buttonjump);
		assertTrue(screens.screen().endsWith("[toast] 输入错误"));
		pageBox.setText("9");
		screens.press(R.id.buttonjump);
		assertTrue(screens.screen().endsWith("[toast] 超出总页数"));
		screens.press(R.id.buttonlast);
		// The last page holds records 5 to 1, oldest at the bottom.
		assertEquals(5, rows.getChildCount());
		assertTrue(screens.screen().contains("记录1 |"));
		((RecordListItem) rows.getChildAt(4)).getCheckBox().setChecked(true);
		screens.press(R.id.buttondelete);
		// With record 1 deleted, 24 records still fill 3 pages.
		assertTrue(screens.screen().contains("共 | 24 | 条, 共 | 3 | 页"));
	}

	@Test
	public void thePublicCallsOfTheBoardAndTheLoopCardReachItAsWritten() throws Exception {
		startMonitoring();
		// The board's own registers are seeded at 31/254: version 2 and 0x0103 read as 2.1.3;
		// 0x1A0C, 0x110F and 0x091E split into the byte pairs 26 12, 17 15 and 9 30.
		board.set(31, 254, 0xF0, 2);
		board.set(31, 254, 0xF1, 0x0103);
		board.set(31, 254, 0xFC, 0x1A0C);
		board.set(31, 254, 0xFD, 0x110F);
		board.set(31, 254, 0xFE, 0x091E);
		FDMCTL ctl = (FDMCTL) MCFacade.Instance().GetCTL();
		ctl.Version();
		ctl.ReadSystemTime(true);
		assertEquals("2.1.3", ctl.GetVersion());
		assertEquals("20261217.150930", ctl.GetSystemTime());
		ctl.SetSystemTime(26, 12, 17, 15, 9, 31);
		ctl.ChangeBaud(false);
		ctl.ResetBoard();
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		card.SetNodeType("11776", 3, true);
		card.OPTSet(2, "5");
		card.AutoSetAddress();
		card.VersionSet(true);
		// SetSystemTime packs its six numbers in the same way, with 31 as 0x1F; and SetNodeType's
		// 11776 is written as 2E00.
		assertTrue(await(() -> board.writes.containsAll(Arrays.asList("31/254 00FC 1A0C 110F 091F", "31/254 00F2 0001",
				"31/254 00F5 0005", "1/1 0202 2E00", "1/1 0C11 0005", "1/1 0606 0001", "1/1 061C 0002"))));
	}
}
