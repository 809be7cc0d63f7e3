package com.talderia;

import android.content.Context;

import com.talderia.mcframe.components.XmlMode;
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

	/** Runs until the condition holds, for up to 20 s. */
	protected boolean await(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			screens.run(100);
		}
		return condition.getAsBoolean();
	}

	@After
	public void stopThreads() {
		if (main != null) {
			ReflectionHelpers.setField(main, "renderExit", true);
		}
	}
}
