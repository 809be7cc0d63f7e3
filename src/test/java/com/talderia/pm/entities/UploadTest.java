/*
 * Checks the panel's uploads to a local WebSocket server and to a local MQTT broker. The
 * UploadServer records the path of each connection and every message. The Meas helper picks the
 * last meas message that holds a given node fragment. The first test also drops the server's
 * connections and checks that the panel then sends nothing and stays on its main screen.
 */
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

	/** The lines of the last meas message that holds the text, or "". */
	private String Meas(UploadServer upload, String text) {
		String found = "";
		for (String message : upload.messages) {
			// A message that is not JSON or has no lines field is skipped.
			try {
				if (message.contains("\"type\":\"meas\"") && lines(message).contains(text)) {
					// Each match overwrites the last one, so the latest message wins.
					found = lines(message);
				}
			} catch (Exception e) {
			}
		}
		return found;
	}

	@Test
	public void measAndLimitCarryTheNodesTwentyABatch() throws Exception {
		UploadServer upload = new UploadServer("127.0.0.1", 80);
		upload.start();
		startMonitoring();
		// Twenty-one nodes on bus 1, with addresses 1 to 21 and MACs 0x10101 to 0x10115.
		for (int address = 1; address <= 21; address++) {
			register(1, address, 0x10100 + address, 0x2E00, address);
		}
		register(2, 1, 0x20101, 0x2E00, 1);
		board.setMeasure(1, 3, 1, 2305);
		board.setMeasure(1, 21, 1, 2210);
		board.setMeasure(2, 1, 1, 2230);
		board.setParm(1, 3, 6, 2420);
		board.setState(1, 3, 0x0041);
		main.ReloadDevices();
		// model:11776 is 0x2E00, the type given to register; rqc:65795 is the MAC 0x10103 of
		// address 3; and v1:2305 is the measure set above.
		assertTrue(await(() -> !Meas(upload, "{adr:3,model:11776,rqc:65795,v1:2305,").isEmpty(), 60));
		assertEquals("/V160/v160websocket?" + com.talderia.mcframe.MCFacade.Instance().GetSysCfgNode("guid") + "&P100",
				upload.paths.get(0));
		String batch = Meas(upload, "{adr:3,model:11776,rqc:65795,v1:2305,");
		assertTrue(batch, batch.startsWith("[{ln:1,DevCountTotalBus:21,") && batch.endsWith("change:0}]}]"));
		// Splitting on the node prefix gives one more piece than there are nodes, so 21 pieces
		// mean 20 nodes in this batch.
		assertEquals(20, batch.split("\\{adr:").length - 1);
		assertTrue(batch, batch.contains(",u1st:1,") && batch.contains(",i1st:1,"));
		// What is left of bus 1 is sent on its own, and bus 2 in its message.
		assertTrue(await(() -> !Meas(upload, "{adr:21,model:11776,rqc:65813,v1:2210,").isEmpty()
				&& !Meas(upload, "{adr:1,model:11776,rqc:131329,v1:2230,").isEmpty(), 60));
		// The 21st node, rqc 65813 or 0x10115, travels alone: two pieces mean one node.
		String rest = Meas(upload, "{adr:21,");
		assertTrue(rest, rest.startsWith("[{ln:1,DevCountTotalBus:21,") && rest.split("\\{adr:").length == 2);
		// 131329 is the bus-2 MAC 0x20101, and its message reports ln 2 with one node.
		assertTrue(Meas(upload, "rqc:131329").startsWith("[{ln:2,DevCountTotalBus:1,"));
		// The limit message carries v1up 2420, the value written to parameter 6.
		assertTrue(await(() -> upload.messages.stream().anyMatch(m -> m.contains("\"type\":\"limit\"")
				&& m.contains("{adr:3,") && m.contains(",v1up:2420,"))));
		// The server goes away: it closes the connections (Java-WebSocket 1.3.0's stop() can then
		// wait forever for its own selector thread).
		for (WebSocket connection : new ArrayList<WebSocket>(upload.connections())) {
			connection.close(CloseFrame.GOING_AWAY);
		}
		assertTrue(await(() -> upload.connections().isEmpty()));
		// With no connection left, the message count must not grow over three seconds.
		int sent = upload.messages.size();
		screens.run(3000);
		assertEquals(sent, upload.messages.size());
		assertEquals(MainActivity.class, screens.top().getClass());
	}

	@Test
	public void withAHostIdEachNodeStateGoesToTheCloud() throws Exception {
		// The broker listens on the standard MQTT port 1883 and subscribes to every node's shadow
		// update topic.
		CloudBroker cloud = new CloudBroker().start("127.0.0.1", 1883);
		startMonitoring("hostid", "HOST-000001");
		register(1, 5, 0x10505, 0x2C00, 5);
		board.setMeasure(1, 5, 1, 2210);
		main.ReloadDevices();
		// The topic segment 1-5 matches this node on bus 1, whose address and cell are both 5.
		assertTrue(await(() -> cloud.received.stream().anyMatch(line -> line.startsWith("$baidu/iot/shadow/1-5/update ")
				&& line.contains("\"v1\":2210")), 60));
		cloud.stop();
	}
}
