/*
 * Checks the first launch and a password-protected launch. A clean start makes a host ID and the
 * mc.db database, and puts the key screen over a main screen that lists two empty buses. With
 * password and haskey set, the login screen comes first, and a correct password leads to
 * monitoring.
 */
package com.talderia.pmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.example.pmsys.R;
import com.talderia.PanelTest;
import com.talderia.mcframe.MCFacade;

import org.junit.Test;

public class StartTest extends PanelTest {

	@Test
	public void cleanStartAsksForTheKeyOverTheBusList() {
		screens.start(MainActivity.class);
		screens.run(500);
		// The generated guid must be a real value and must appear on the key screen as the host
		// ID.
		String guid = MCFacade.Instance().GetSysCfgAttr("guid", "value");
		assertNotEquals("NULL", guid);
		assertEquals(KeyInputActivity.class, screens.top().getClass());
		assertTrue(screens.screen(), screens.screen().contains("主机ID: " + guid));
		assertTrue(context.getDatabasePath("mc.db").exists());
		screens.press(R.id.textViewexit);
		assertEquals(MainActivity.class, screens.top().getClass());
		// Leaving the key screen shows the monitor with buses 1 and 2, each with no nodes.
		assertTrue(screens.screen(), screens.screen().contains("监视器: | - | 0 | 总线 1: | 0 | 总线 2: | 0"));
	}

	@Test
	public void withPasswordOnTheFirstLoginStartsMonitoring() throws Exception {
		// With password and haskey set, login comes first, and it offers no exit text.
		settings("password", "Y", "haskey", "Y");
		main = screens.start(MainActivity.class);
		screens.run(200);
		assertEquals(LoginActivity.class, screens.top().getClass());
		assertTrue(screens.screen(), !screens.screen().contains("退出"));
		((android.widget.EditText) screens.top().findViewById(R.id.editTextinput)).setText("1234");
		screens.press(R.id.buttonok);
		assertEquals(MainActivity.class, screens.top().getClass());
		// Bus 2's card appearing shows that monitoring started after the login.
		assertTrue(await(() -> MCFacade.Instance().GetDevice(2, 2) != null));
	}
}
