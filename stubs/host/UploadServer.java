package host;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the upload server that WebClient reaches at ws://ip:80/V160/v160websocket: a
 * Java-WebSocket server on this machine that prints and keeps each message it gets.
 */
public class UploadServer extends WebSocketServer {
	public final List<String> messages = new CopyOnWriteArrayList<String>();
	public final List<String> paths = new CopyOnWriteArrayList<String>();

	public UploadServer(String host, int port) {
		super(new InetSocketAddress(host, port));
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		paths.add(handshake.getResourceDescriptor());
		System.out.println("[upload] connected " + handshake.getResourceDescriptor());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		messages.add(message);
		System.out.println("[upload] " + message);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("[upload] error " + ex);
	}
}
