/*
 * Checks the panel's sync with a PC tool over WebSocket. A client connects to port 8081 and asks
 * for "sync". The operator confirms the panel's dialog, and the test checks the node list that
 * comes back.
 */
package com.talderia.pm.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.talderia.PanelTest;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Alone in its class, so that the host's port 8081 is free when it starts. */
public class SyncTest extends PanelTest {

	@Test
	public void aPcToolSyncsTheNodeListAfterTheOperatorAgrees() throws Exception {
		startMonitoring();
		register(1, 2, 0x10202, 0x2C00, 9);
		main.ReloadDevices();
		// A copy-on-write list, because onMessage runs on the client's own thread while the test
		// thread reads it.
		List<String> received = new CopyOnWriteArrayList<String>();
		WebSocketClient tool = new WebSocketClient(new URI("ws://127.0.0.1:8081")) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				// The request goes out only once the handshake completes.
				send("sync");
			}

			@Override
			public void onMessage(String message) {
				received.add(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		// Gives the panel a second to open its server before the tool connects.
		screens.run(1000);
		tool.connect();
		assertTrue(await(() -> screens.screen().contains("是否开始同步")));
		// Pressing the positive button is the operator agreeing to the sync.
		screens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits both for a message and for the screen's sync-finished text.
		assertTrue(await(() -> !received.isEmpty() && screens.screen().contains("同步结束")));
		JSONObject node = new JSONObject(received.get(0)).getJSONArray("nodes").getJSONObject(0);
		assertEquals(0x10202, node.getInt("mac"));
		// 9 is the cell passed to register, so the tool receives each node's cell along with its
		// MAC.
		assertEquals(9, node.getInt("uiPosition"));
		tool.close();
	}
}
