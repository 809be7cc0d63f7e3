package com.talderia.mcframe.support;

import com.talderia.mcframe.MCFacade;

import java.io.IOException;
import java.io.InputStream;

public class SysSupport {

	/** Opens an asset of the application, or returns null when it is missing. */
	public static InputStream GetInputStream(String name) {
		try {
			return MCFacade.Instance().GetContext().getAssets().open(name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
