package host;

import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MQTT cloud: the served moquette broker on this machine, with a subscriber to
 * the node shadow topics that prints and keeps what arrives.
 */
public class CloudBroker {
	public final List<String> received = new CopyOnWriteArrayList<String>();
	private final Server server = new Server();
	private MqttClient subscriber;

	public CloudBroker start(String host, int port) throws Exception {
		Properties props = new Properties();
		props.setProperty("host", host);
		props.setProperty("port", String.valueOf(port));
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("websocket_port", "disabled");
		server.startServer(props);
		subscriber = new MqttClient("tcp://" + host + ":" + port, "cloud-subscriber", new MemoryPersistence());
		for (int tries = 1;; tries++) {
			try {
				// a broker just started may drop its first client: try again
				if (!subscriber.isConnected()) {
					subscriber.connect();
				}
				subscriber.subscribe("$baidu/iot/shadow/+/update", (topic, message) -> {
					String line = topic + " " + new String(message.getPayload(), "UTF-8");
					received.add(line);
					System.out.println("[cloud] " + line);
				});
				return this;
			} catch (MqttException e) {
				if (tries == 5) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	public void stop() throws Exception {
		subscriber.disconnect();
		server.stopServer();
	}
}
