package com.talderia;

import android.content.Context;

import android.database.Cursor;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.pm.entities.PhyDevices;
import com.talderia.pm.entities.UIPositions;
import com.talderia.pmsys.MainActivity;

import host.Screens;
import host.UsbBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the program as the start does: the board stand-in plugged in, screens followed. Settings
 * changes go into the run's own copy of FDMSys.xml, never the shipped one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public abstract class PanelTest {
	protected Context context;
	protected UsbBoard board;
	protected Screens screens = new Screens();
	protected MainActivity main;

	@Before
	public void plugIn() {
		context = RuntimeEnvironment.getApplication();
		board = new UsbBoard().plugIn(context);
		board.set(31, 254, 0xE1, 1);
		board.set(31, 254, 0xE2, 1);
	}

	/** Registers a node as auto-find would: its PhyDevices row and its cell. */
	protected void register(int bus, int address, int mac, int typeId, int cell) {
		PhyDevices pd = new PhyDevices();
		pd.setBusNo(bus);
		pd.setAddress(address);
		pd.setMacAddr(mac);
		pd.setTypeId(typeId);
		pd.SaveDevice();
		UIPositions p = new UIPositions();
		p.setMacAddr(mac);
		p.setBusNo(bus);
		p.setUiPosition(cell);
		p.SavePostion();
		board.setNode(bus, address, mac, typeId);
	}

	/** The event records, oldest first: "type content measured-value". */
	protected List<String> events() {
		List<String> events = new ArrayList<String>();
		Cursor c = MCFacade.Instance().GetDataBase().rawQuery(
				"SELECT BusNo, Address, ExceptionType, ExceptionContent, MeasValue FROM ExceptionEvents ORDER BY Id", null);
		while (c.moveToNext()) {
			events.add(c.getInt(0) + "/" + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getFloat(4));
		}
		c.close();
		return events;
	}

	/** Writes the run's copy of the settings: pairs of node name and value. */
	protected void settings(String... nameValues) throws Exception {
		XmlMode cfg = new XmlMode();
		cfg.LoadCfgFile(context.getAssets().open("FDMSys.xml"));
		for (int i = 0; i < nameValues.length; i += 2) {
			cfg.SetNodeAttr(nameValues[i], "value", nameValues[i + 1]);
		}
		cfg.SaveCfgFile(context.openFileOutput("FDMSys.xml", Context.MODE_PRIVATE));
	}

	/** Starts the program behind the licence check, with fast polling. */
	protected MainActivity startMonitoring(String... nameValues) throws Exception {
		String[] all = new String[nameValues.length + 6];
		System.arraycopy(new String[] { "haskey", "Y", "poolInvl", "200", "faultTestInvl", "200" }, 0, all, 0, 6);
		System.arraycopy(nameValues, 0, all, 6, nameValues.length);
		settings(all);
		main = screens.start(MainActivity.class);
		return main;
	}

	/** Runs until the condition holds, for up to 30 s. */
	protected boolean await(java.util.function.BooleanSupplier condition) {
		return await(condition, 30);
	}

	/** The live values are read every 20 s, 200 ms a cell: their tests wait longer. */
	protected boolean await(java.util.function.BooleanSupplier condition, int seconds) {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			screens.run(100);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Ends the panel's threads (they stop on renderExit) and wakes the sleeping ones, so that none
	 * posts into the next test of this JVM.
	 */
	@After
	public void stopThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == MainActivity.class) {
				ReflectionHelpers.setField(ReflectionHelpers.getField(t, "this$0"), "renderExit", true);
				for (long end = System.currentTimeMillis() + 10000; t.isAlive() && System.currentTimeMillis() < end;) {
					t.interrupt();
					t.join(1);
				}
			}
		}
	}
}
