package com.talderia.pm.entities;

import android.os.Handler;
import android.util.Log;

import com.talderia.mcframe.MCFacade;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.LoopCard;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * The host's WebSocket server for the PC tool. A client that sends "sync" asks for the node list:
 * the handler hears what 0 and asks the operator; synchronize() then sends the registered nodes
 * with their positions as JSON and tells the handler what 1.
 */
public class WebServer extends WebSocketServer {
	private Handler handler;
	private WebSocket requester;

	public WebServer(int port) throws UnknownHostException {
		super(new InetSocketAddress(port));
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		if ("sync".equals(message.trim())) {
			requester = conn;
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		Log.i("WebServer", "error: " + ex);
	}

	/** Sends {"type":"sync","nodes":[...]} to the client that asked, then tells the handler. */
	public void synchronize() throws JSONException {
		JSONArray nodes = new JSONArray();
		for (int bus = 1; bus <= MCFacade.Instance().GetBusAmount(); bus++) {
			LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(bus, bus);
			if (card == null) {
				continue;
			}
			for (DeviceNode dn : card.getDeviceNodes().values()) {
				nodes.put(new JSONObject().put("busNo", dn.getBusNo()).put("address", dn.getAddress())
						.put("mac", dn.getMacAddr()).put("typeId", dn.getTypeID()).put("uiPosition", dn.getUiPosition())
						.put("groupNo", dn.getGroupNo()).put("position", dn.getPosition()));
			}
		}
		requester.send(new JSONObject().put("type", "sync").put("nodes", nodes).toString());
		handler.sendEmptyMessage(1);
	}
}
