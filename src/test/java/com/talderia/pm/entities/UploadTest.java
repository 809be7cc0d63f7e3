package com.talderia.pm.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talderia.PanelTest;
import com.talderia.pmsys.MainActivity;

import host.CloudBroker;
import host.UploadServer;

import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.json.JSONObject;
import org.junit.Test;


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
		// The server goes away: it closes the connections (Java-WebSocket 1.3.0's stop() can then
		// wait forever for its own selector thread).
		for (WebSocket connection : new ArrayList<WebSocket>(upload.connections())) {
			connection.close(CloseFrame.GOING_AWAY);
		}
		assertTrue(await(() -> upload.connections().isEmpty()));
		int sent = upload.messages.size();
		screens.run(3000);
		assertEquals(sent, upload.messages.size());
		assertEquals(MainActivity.class, screens.top().getClass());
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
