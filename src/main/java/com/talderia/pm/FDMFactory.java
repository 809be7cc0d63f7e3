/*
 * Creates devices by type key: "LoopCard" yields a LoopCard, any other key throws an Exception.
 */
package com.talderia.pm;

import com.talderia.mcframe.IFactory;
import com.talderia.mcframe.device.Device;

public class FDMFactory implements IFactory {

	@Override
	public Device Factory(String key) throws Exception {
		if (key.equals("LoopCard"))
			return new LoopCard();
		else
			throw new Exception("设备类型不存在");
	}

}
