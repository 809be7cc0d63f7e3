/*
 * Publishes node readings to an MQTT broker. Connect builds the client from the cloudBroker and
 * hostid settings. Upload then starts a daemon thread that, while the client is connected, walks
 * the loop card of each bus, publishes one JSON update per node and sleeps for the POOLINVL
 * interval. Connect must run before Upload, since the loop and Publish both use the client it
 * sets.
 */
package com.talderia.pm.entities;

import android.util.Log;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.pm.DeviceNode;
import com.talderia.pm.LoopCard;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * The cloud link over MQTT: connects to the broker of setting cloudBroker with hostid as client
 * id, and publishes the state and values of every node to its shadow topic, every poolInvl ms.
 */
public class BaiduCloud {
	private static BaiduCloud instance;
	private MqttClient client;

	/**
	 * Creates the one instance on first call; synchronized so that concurrent first calls share
	 * it.
	 */
	public static synchronized BaiduCloud getLinkageSerialPort() {
		if (instance == null) {
			instance = new BaiduCloud();
		}
		return instance;
	}

	public void Connect() throws MqttException {
		client = new MqttClient(MCFacade.Instance().GetSysCfgNode("cloudBroker"),
				MCFacade.Instance().GetSysCfgNode("hostid"), new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		client.connect(options);
	}

	public void Upload() {
		Thread upload = new Thread("BaiduCloud") {
			@Override
			public void run() {
				// The loop tests isConnected only between rounds, so after a drop the thread ends
				// and Upload must be called again.
				while (client.isConnected()) {
					try {
						for (int bus = 1; bus <= MCFacade.Instance().GetBusAmount(); bus++) {
							LoopCard card = (LoopCard) MCFacade.Instance().GetDevice(bus, bus);
							if (card != null) {
								for (DeviceNode dn : card.getDeviceNodes().values()) {
									Publish(card, dn);
								}
							}
						}
						Thread.sleep(MCFacade.Instance().GetAppCfgInt(AppCfgParms.POOLINVL, 1000));
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						// An exception skips the rest of the round and its sleep, so the next
						// round starts at once.
						Log.i("BaiduCloud", "upload failed: " + e);
					}
				}
			}
		};
		upload.setDaemon(true);
		upload.start();
	}

	/** The node's reported state: its state word and its six voltages and currents. */
	private void Publish(LoopCard card, DeviceNode dn) throws Exception {
		if (dn.mtUpdate == null) {
			// A node without a shadow name uses bus-address, so bus 2, address 5 gives 2-5; the
			// topic is then cached on the node.
			String name = dn.shadowname == null || dn.shadowname.isEmpty()
					? dn.getBusNo() + "-" + dn.getAddress() : dn.shadowname;
			dn.mtUpdate = client.getTopic("$baidu/iot/shadow/" + name + "/update");
		}
		JSONObject reported = new JSONObject().put("pmStat", dn.pmStat.toString())
				.put("state", card.getMapParms().get(String.valueOf(0xB00 + dn.getAddress() - 1)));
		// Map keys are decimal register addresses: address 3 gives base 0x1824 = 6180, so v1-v6
		// read 6180-6185 and i1-i6 read 6186-6191.
		int base = 0x1800 + (dn.getAddress() - 1) * 16 + 4;
		for (int i = 0; i < 6; i++) {
			reported.put("v" + (i + 1), card.getMapParms().get(String.valueOf(base + i)));
			reported.put("i" + (i + 1), card.getMapParms().get(String.valueOf(base + 6 + i)));
		}
		dn.mtUpdate.publish(new MqttMessage(new JSONObject().put("reported", reported).toString().getBytes("UTF-8")));
	}
}
