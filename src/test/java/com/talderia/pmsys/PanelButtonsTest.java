/*
 * Drives the main screen's buttons and their follow-on screens through the Screens helper: logins,
 * advanced settings, device management, the USB status line, grid paging, the key screen and the
 * number pad. Most tests start monitoring first. The key-screen and number-pad tests instead start
 * a screen directly and check its toasts and its result.
 */
package com.talderia.pmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.example.pmsys.R;
import com.talderia.PanelTest;
import com.talderia.controls.MainView;
import com.talderia.mcframe.MCFacade;
import com.talderia.pm.LoopCard;
import com.talderia.pm.entities.PhyDevices;

import org.junit.Test;

public class PanelButtonsTest extends PanelTest {

	/**
	 * Presses a main-screen button, types the password into the login screen that opens, and
	 * confirms.
	 */
	private void login(int button, String password) {
		screens.press(main.findViewById(button), 100);
		((EditText) screens.top().findViewById(R.id.editTextinput)).setText(password);
		screens.press(R.id.buttonok);
	}

	@Test
	public void advancedSettingsChangeTheBusAmountAndTheBrightness() throws Exception {
		startMonitoring();
		// 1234 is refused for settings: the login screen stays with a wrong-password toast, and it
		// must be left before the next try.
		login(R.id.imgsetting, "1234");
		assertEquals(LoginActivity.class, screens.top().getClass());
		assertTrue(screens.screen().endsWith("[toast] 密码错误"));
		screens.press(R.id.textViewexit);
		login(R.id.imgsetting, "8888");
		assertEquals(SeniorManageActivity.class, screens.top().getClass());
		((EditText) screens.top().findViewById(R.id.editTextbusamount)).setText("3");
		// Raising the bus amount to 3 creates bus 3's card, shows it on the main screen and stores
		// the setting.
		screens.press(R.id.buttonbusamount);
		assertTrue(await(() -> MCFacade.Instance().GetDevice(3, 3) != null));
		assertTrue(screens.screen().contains("总线 3:"));
		assertEquals("3", MCFacade.Instance().GetSysCfgNode("busAmount"));
		login(R.id.imgsetting, "8888");
		((SeekBar) screens.top().findViewById(R.id.seekBarbrightness)).setProgress(5);
		screens.press(R.id.buttonbrightness);
		assertEquals(0.23529412f, main.getWindow().getAttributes().screenBrightness, 1e-6);
		// Holding the settings button for 15.1 seconds opens the permission screen, which reports
		// no permission time.
		screens.press(main.findViewById(R.id.imgsetting), 15100);
		assertEquals(PemissionActivity.class, screens.top().getClass());
		assertTrue(screens.screen(), screens.screen().contains("授权时间: 未设置"));
	}

	@Test
	public void deviceManagementRemovesANode() throws Exception {
		startMonitoring();
		register(1, 4, 0x10404, 0x2C00, 4);
		main.ReloadDevices();
		screens.press(main.findViewById(R.id.imgmanage), 100);
		// MAC 66564 is 0x10404, the registered node.
		assertTrue(screens.screen(), screens.screen().contains("位置 4  地址 4  MAC 66564  六路单相电压"));
		screens.press("删除");
		LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(1, 1);
		assertTrue(card.getDeviceNodes().isEmpty());
		// Deleting removes the node from the card and from PhyDevices.
		assertFalse(PhyDevices.pd.HasDev(0x10404));
		screens.press(R.id.textViewexit);
		assertEquals(MainActivity.class, screens.top().getClass());
	}

	@Test
	public void theUsbErrorLineShowsWhileTheBoardIsDetached() throws Exception {
		startMonitoring();
		View line = main.findViewById(R.id.textviewusbstate);
		assertEquals(View.INVISIBLE, line.getVisibility());
		// The USB broadcasts toggle the error line; each is followed by a short looper run so the
		// receiver takes effect.
		main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		screens.run(200);
		assertEquals(View.VISIBLE, line.getVisibility());
		main.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		screens.run(200);
		assertEquals(View.INVISIBLE, line.getVisibility());
	}

	@Test
	public void theGridPagesAndSwitchesBetweenStateAndPosition() throws Exception {
		startMonitoring();
		MainView grid = main.findViewById(R.id.buttonc7);
		screens.press(main.findViewById(R.id.imgshowposition), 100);
		assertFalse(grid.useState);
		screens.press(main.findViewById(R.id.imgshowstate), 100);
		assertTrue(grid.useState);
		screens.press(main.findViewById(R.id.imgdown), 100);
		screens.press(main.findViewById(R.id.imgdown), 100);
		screens.press(main.findViewById(R.id.imgup), 100);
		// After two pages down and one up, the grid's offsetY is 0.
		assertEquals(0, (int) org.robolectric.util.ReflectionHelpers.getField(grid, "offsetY"));
	}

	@Test
	public void theKeyScreenRefusesEveryKey() throws Exception {
		// Without haskey, the main screen puts the key screen on top.
		screens.start(MainActivity.class);
		screens.run(200);
		// An empty code gets the prompt toast, and a wrong one leaves haskey at N.
		screens.press(R.id.buttonok);
		assertTrue(screens.screen().endsWith("[toast] 请输入注册码"));
		((EditText) screens.top().findViewById(R.id.editTextinput)).setText("123456-ABCDEF");
		screens.press(R.id.buttonok);
		assertTrue(screens.screen().endsWith("[toast] 注册码错误"));
		assertEquals("N", MCFacade.Instance().GetSysCfgNode("haskey"));
	}

	@Test
	public void theNumberPadReturnsNoEmptyValueAndAnswersWithTheCodeOfItsField() {
		NumbersActivity pad = screens.start(NumbersActivity.class,
				new Intent().putExtra("text", "12C").putExtra("temp", "tvRateI"));
		// After clearing, confirming an empty value only toasts, and the pad stays open.
		screens.press("清除");
		screens.press("确定");
		assertTrue(screens.screen().endsWith("[toast] 请输入数值"));
		assertFalse(pad.isFinishing());
		screens.press("5");
		screens.press(".");
		// The second dot is ignored, so 5, dot, dot, 5 reads 5.5.
		screens.press(".");
		screens.press("5");
		screens.press("确定");
		assertTrue(pad.isFinishing());
		// Result code 14 answers the tvRateI field, and the trailing C of the initial text is kept
		// on the new value.
		assertEquals(14, shadowOf(pad).getResultCode());
		assertEquals("5.5C", shadowOf(pad).getResultIntent().getStringExtra("text"));
	}
}
