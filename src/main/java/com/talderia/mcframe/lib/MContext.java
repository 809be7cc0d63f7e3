package com.talderia.mcframe.lib;

import com.talderia.mcframe.IFactory;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.CTL;

/**
 * What devices reach from inside the framework: the controller, the factory and the protocol.
 */
public class MContext {
	private static final MContext instance = new MContext();
	private final Protocol protocol = new Protocol();

	public static MContext Instance() {
		return instance;
	}

	public CTL GetCTL() {
		return MCFacade.Instance().GetCTL();
	}

	public IFactory GetFactory() {
		return MCFacade.Instance().GetFactory();
	}

	public Protocol getIProl() {
		return protocol;
	}
}
