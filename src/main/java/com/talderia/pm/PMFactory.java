package com.talderia.pm;

/**
 * Makes the node of a class name of com.talderia.pm.devices, as the m&lt;type&gt; settings name it.
 */
public class PMFactory {

	/** An unknown name is a programming or settings error and throws IllegalArgumentException. */
	public DeviceNode Factory(String name) {
		try {
			return (DeviceNode) Class.forName("com.talderia.pm.devices." + name).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("设备类型不存在: " + name, e);
		}
	}
}
