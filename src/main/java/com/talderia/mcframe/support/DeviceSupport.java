package com.talderia.mcframe.support;

import com.talderia.mcframe.interfaces.IConfigure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Register maps: names to values, and register addresses to names.
 */
public class DeviceSupport {

	/** A map holding each name with the value 0. */
	public static Map<String, Integer> ListToMapParms(List<String> listParms) {
		Map<String, Integer> map = new ConcurrentHashMap<String, Integer>();
		for (String name : listParms) {
			map.put(name, 0);
		}
		return map;
	}

	/** Register address (from each name's hex attribute) to name. */
	public static Map<Integer, String> ReloadMapHexIndex(List<String> listParms, IConfigure cfg) {
		Map<Integer, String> index = new HashMap<Integer, String>();
		for (String name : listParms) {
			String hex = cfg.GetNodeAttr(name, "hex");
			if (hex != null) {
				index.put(Integer.parseInt(hex, 16), name);
			}
		}
		return index;
	}

	/**
	 * Stores the registers of a read reply under their names. The reply holds the start register
	 * in bytes 0-1, the count in bytes 3-4 and two bytes per register from byte 5; registers
	 * without a name are skipped.
	 */
	public static void DataToParmsNew(int[] frameData, Map<String, Integer> mapParms,
			Map<Integer, String> mapHexIndex) {
		int start = Algorithm.CombineTwoBytes(frameData[0], frameData[1]);
		int count = Algorithm.CombineTwoBytes(frameData[3], frameData[4]);
		for (int i = 0; i < count && 6 + i * 2 < frameData.length; i++) {
			String name = mapHexIndex.get(start + i);
			if (name != null) {
				mapParms.put(name, Algorithm.CombineTwoBytes(frameData[5 + i * 2], frameData[6 + i * 2]));
			}
		}
	}
}
