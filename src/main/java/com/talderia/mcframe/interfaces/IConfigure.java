package com.talderia.mcframe.interfaces;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A configuration tree whose nodes are found by name.
 */
public interface IConfigure {
	void LoadCfgFile(InputStream isCfgStream);

	/** Names of the children of the named node, in file order; empty when there is none. */
	List<String> GetNodeChilds(String nodeName);

	/** An attribute of the named node, or null. */
	String GetNodeAttr(String nodeName, String attrName);

	void SetNodeAttr(String nodeName, String attrName, String value);

	void SaveCfgFile(OutputStream os);
}
