package com.talderia.pm.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talderia.PanelTest;
import com.talderia.pmsys.MainActivity;

import host.CloudBroker;
import host.UploadServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadTest extends PanelTest {

	private String lines(String message) throws Exception {
		return new JSONObject(message).getString("lines");
	}

	/** The last message of that type. */
	private String Message(UploadServer upload, String type) {
		String last = "";
		for (String message : upload.messages) {
			if (message.contains("\"type\":\"" + type + "\"")) {
				last = message;
			}
		}
		return last;
	}

	/** The lines of the last full batch of meas. */
	private String Meas(UploadServer upload) {
		try {
			return lines(Message(upload, "meas"));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void measAndLimitCarryTheNodesTwentyABatch() throws Exception {
		UploadServer upload = new UploadServer("127.0.0.1", 80);
		upload.start();
		startMonitoring();
		for (int address = 1; address <= 21; address++) {
			register(1, address, 0x10100 + address, 0x2E00, address);
		}
		board.setMeasure(1, 3, 1, 2305);
		board.setParm(1, 3, 6, 2420);
		board.setState(1, 3, 0x0041);
		main.ReloadDevices();
		assertTrue(await(() -> Meas(upload).contains("{adr:3,model:11776,rqc:65795,v1:2305,"), 60));
		assertEquals("/V160/v160websocket?" + com.talderia.mcframe.MCFacade.Instance().GetSysCfgNode("guid") + "&P100",
				upload.paths.get(0));
		String batch = Meas(upload);
		assertTrue(batch, batch.startsWith("[{ln:1,DevCountTotalBus:21,") && batch.endsWith("change:0}]}]"));
		assertEquals(20, batch.split("\\{adr:").length - 1);
		assertTrue(batch, batch.contains("{adr:3,model:11776,rqc:65795,v1:2305,") && batch.contains(",u1st:1,")
				&& batch.contains(",i1st:1,"));
		assertTrue(await(() -> upload.messages.stream().anyMatch(m -> m.contains("\"type\":\"limit\"")
				&& m.contains("{adr:3,") && m.contains(",v1up:2420,"))));
		upload.stop();
		int sent = upload.messages.size();
		screens.run(3000);
		assertEquals(sent, upload.messages.size());
		assertEquals(MainActivity.class, screens.top().getClass());
	}

	@Test
	public void aPcToolSyncsTheNodeListAfterTheOperatorAgrees() throws Exception {
		startMonitoring();
		register(1, 2, 0x10202, 0x2C00, 9);
		main.ReloadDevices();
		List<String> received = new CopyOnWriteArrayList<String>();
		WebSocketClient tool = new WebSocketClient(new URI("ws://127.0.0.1:8081")) {
			@Override
			public void onOpen(ServerHandshake handshake) {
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
		assertTrue(await(() -> {
			try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 8081)) {
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		}));
		tool.connectBlocking();
		assertTrue(await(() -> screens.screen().contains("是否开始同步")));
		screens.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> !received.isEmpty() && screens.screen().contains("同步结束")));
		JSONObject node = new JSONObject(received.get(0)).getJSONArray("nodes").getJSONObject(0);
		assertEquals(0x10202, node.getInt("mac"));
		assertEquals(9, node.getInt("uiPosition"));
		tool.close();
	}

	@Test
	public void withAHostIdEachNodeStateGoesToTheCloud() throws Exception {
		CloudBroker cloud = new CloudBroker().start("127.0.0.1", 1883);
		startMonitoring("hostid", "HOST-000001");
		register(1, 5, 0x10505, 0x2C00, 5);
		board.setMeasure(1, 5, 1, 2210);
		main.ReloadDevices();
		assertTrue(await(() -> cloud.received.stream().anyMatch(line -> line.startsWith("$baidu/iot/shadow/1-5/update ")
				&& line.contains("\"v1\":2210")), 60));
		cloud.stop();
	}
}
