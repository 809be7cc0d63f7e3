/*
 * Checks how the panel's SQLite store behaves through the shared PanelTest harness, which starts
 * monitoring, drives screens and registers nodes. Each test seeds rows or files before or after
 * startMonitoring. It then asserts on the schema, on the DeviceNode objects that the loop cards
 * build from those rows, or on what the screens show. The order of seeding and starting matters:
 * rows that must be loaded are written first, and MainActivity is started again to read them.
 */
package com.talderia.pm.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.example.pmsys.R;
import com.talderia.PanelTest;
import com.talderia.mcframe.MCFacade;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.LoopCard;
import com.talderia.pmsys.MainActivity;
import com.talderia.pmsys.PemissionTimeUpActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class DatabaseTest extends PanelTest {

	/**
	 * Reads the device stored under (bus, bus) and casts it to the loop card of that bus;
	 * PanelButtonsTest finds bus 3's card the same way after raising the bus amount.
	 */
	private LoopCard card(int bus) {
		return (LoopCard) MCFacade.Instance().GetDevice(bus, bus);
	}

	/**
	 * Saves a Positions row that gives the MAC a description, which later loads attach to the
	 * matching node.
	 */
	private void describe(int mac, String desc) {
		Positions p = new Positions();
		p.setMacAddr(mac);
		p.setDeviceDesc(desc);
		p.SavePostion();
	}

	@Test
	public void theFirstStartCreatesTheTablesAndASecondStartLoadsTheNodes() throws Exception {
		startMonitoring();
		// group_concat over an ordered subquery turns the whole schema into one comma-joined
		// string for a single assert; names starting with sqlite or android are filtered out so
		// only the app's tables and its view remain.
		Cursor c = MCFacade.Instance().GetDataBase().rawQuery(
				"SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE name NOT LIKE 'sqlite%' AND name NOT LIKE 'android%' ORDER BY name)", null);
		c.moveToFirst();
		assertEquals("Area,ExceptionEvents,ExceptionEventsView,Linkage,PhyDevices,Positions,UIPositions,Users", c.getString(0));
		c.close();
		// The last argument is the cell: the node at address 6 is read back below under key 12.
		register(1, 6, 0x10606, 0x2C00, 12);
		describe(0x10606, "水泵房");
		// Starting the main screen again, now that the tables and rows exist, makes it load the
		// nodes from the database.
		screens.start(MainActivity.class);
		DeviceNode node = card(1).getDeviceNodes().get(12);
		assertEquals(6, node.getAddress());
		// The saved description comes back with a leading dash.
		assertEquals("-水泵房", node.getPosition());
		assertEquals(Integer.valueOf(12), card(1).uiPositions.get(0));
	}

	@Test
	public void atTheTurnOfTheDayOldRecordsGoAndThePermissionTimeIsEnforced() throws Exception {
		// Three seconds before midnight, so the day turns while the test waits.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, 59);
		now.set(Calendar.SECOND, 57);
		// The permission time is written before start, and it lies long in the past.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt"))) {
			out.write("2020-01-01 00:00:00".getBytes());
		}
		startMonitoring();
		ExceptionEvents old = new ExceptionEvents();
		old.setExceptionContent("旧");
		// The old record lies one day beyond three months back; the recent one, three days later,
		// lies two days inside, so only the old one should be purged.
		Calendar then = (Calendar) now.clone();
		then.add(Calendar.MONTH, -3);
		then.add(Calendar.DATE, -1);
		old.setHappenTime(then.getTime());
		old.SaveException();
		ExceptionEvents recent = new ExceptionEvents();
		recent.setExceptionContent("新");
		then.add(Calendar.DATE, 3);
		recent.setHappenTime(then.getTime());
		recent.SaveException();
		// Set only now: a slow start runs the clock's ticks queued during onCreate.
		MainActivity.date = now.getTime();
		assertTrue(await(() -> events().size() == 1));
		// The records' bus and address were never set, so they show as 0/0, and the empty type
		// leaves a double space.
		assertEquals("0/0  新 0.0", events().get(0));
		// Because the permission time has passed, the time-up screen opens and haskey drops to N.
		assertTrue(await(() -> screens.top() instanceof PemissionTimeUpActivity));
		assertEquals("N", MCFacade.Instance().GetSysCfgNode("haskey"));
	}

	@Test
	public void autoFindGivesANewNodeAFreeCellAndAKnownOneItsOwn() throws Exception {
		startMonitoring("autofind", "Y");
		// Cell 1 on bus 1 is held by a MAC that is not on the board, so no scanned node may take
		// it.
		UIPositions taken = new UIPositions();
		taken.setMacAddr(0x999);
		taken.setBusNo(1);
		taken.setUiPosition(1);
		taken.SavePostion();
		UIPositions known = new UIPositions();
		known.setMacAddr(0x10303);
		known.setBusNo(1);
		known.setUiPosition(7);
		known.setGroupNo(3);
		known.SavePostion();
		describe(0x10303, "配电间");
		// a node whose cell was kept on bus 2 turns up on bus 1
		UIPositions moved = new UIPositions();
		// This record's cell belongs to bus 2, so it does not reserve a cell on bus 1.
		moved.setMacAddr(0x10404);
		moved.setBusNo(2);
		moved.setUiPosition(1);
		moved.SavePostion();
		describe(0x10404, "泵房");
		board.setNode(1, 2, 0x10202, 0x2C00);
		board.setNode(1, 3, 0x10303, 0x2800);
		board.setNode(1, 4, 0x10404, 0x2800);
		board.set(1, 1, 0x61A, 2);
		assertTrue(await(() -> card(1).getDeviceNodes().size() == 3));
		// The new node at address 2 skips the held cell 1 and gets cell 2; the moved node at
		// address 4 gets the next free cell, 3.
		assertEquals(2, card(1).getDeviceNodes().get(2).getAddress());
		assertEquals(4, card(1).getDeviceNodes().get(3).getAddress());
		// The known MAC keeps its saved cell 7, its group 3 and its description.
		DeviceNode node = card(1).getDeviceNodes().get(7);
		assertEquals(3, node.getAddress());
		assertEquals(3, node.getGroupNo());
		assertEquals("配电间", node.getDeviceDesc());
	}

	@Test
	public void aDigitInPasswordTxtPutsThatUserBackToTheDefault() throws Exception {
		startMonitoring();
		// User 1 gets a different password so that a reset shows.
		MCFacade.Instance().GetDataBase().execSQL("UPDATE Users SET Password = ? WHERE Id = ?", new Object[] { "9999", 1 });
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "password.txt"))) {
			out.write("1".getBytes());
		}
		// Starting the main screen again makes it read password.txt.
		main = screens.start(MainActivity.class);
		assertEquals("1234", Users.u.GetPassword("sys"));
		// The reset rewrites the row and adds none.
		assertEquals(1, MCFacade.Instance().GetDataBase().rawQuery("SELECT Id FROM Users", null).getCount());
	}

	@Test
	public void theGroupViewListsEachGroupAndTheUngroupedNodes() throws Exception {
		startMonitoring();
		register(1, 1, 0x10101, 0x2C00, 1);
		register(1, 2, 0x10202, 0x2C00, 2);
		register(2, 1, 0x20101, 0x2C00, 1);
		// Every node except 0x10101 goes into group 5, so the group holds one node from each bus.
		MCFacade.Instance().GetDataBase().execSQL("UPDATE UIPositions SET GroupNo = 5 WHERE MacAddr != ?", new Object[] { 0x10101 });
		// Reloading is needed for the new group numbers to reach the nodes.
		main.ReloadDevices();
		// The faulted node is the grouped one on bus 2, so group 5's row shows one fault among its
		// two nodes.
		card(2).getDeviceNodes().get(1).hasfault = true;
		screens.press(main.findViewById(R.id.imgshowgroup), 100);
		screens.run(1500);
		assertTrue(screens.screen(), screens.screen().contains("监视器: | - | 0 | 未分组 | 1 | - | 组5 | 2 | 1"));
	}
}
