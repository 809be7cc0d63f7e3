package com.talderia.mcframe;

import com.talderia.mcframe.device.Device;

/**
 * Makes the device of a type name for the device pool.
 */
public interface IFactory {
	Device Factory(String key) throws Exception;
}
