/*
 * Configuration held as a parsed XML document; LoadCfgFile must run before any other method. A
 * node is looked up by tag name anywhere in the document, and the first match is used. Setting an
 * attribute on an absent node adds that node directly under the root element, and saving writes
 * the whole document out.
 */
package com.talderia.mcframe.components;

import com.talderia.mcframe.interfaces.IConfigure;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * IConfigure over an XML file: a node is the first element with the given tag name.
 */
public class XmlMode implements IConfigure {
	private Document doc;

	@Override
	public void LoadCfgFile(InputStream isCfgStream) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(isCfgStream);
			isCfgStream.close();
		} catch (Exception e) {
			// Any parse or read failure is rethrown unchecked.
			throw new IllegalStateException("configuration not readable", e);
		}
	}

	private Element Find(String nodeName) {
		NodeList list = doc.getElementsByTagName(nodeName);
		// When several elements share a tag, only the first in document order is ever read or
		// written.
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	@Override
	public List<String> GetNodeChilds(String nodeName) {
		List<String> names = new ArrayList<String>();
		Element node = Find(nodeName);
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Only element children count; text such as whitespace between tags is skipped.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					names.add(child.getNodeName());
				}
			}
		}
		return names;
	}

	@Override
	public String GetNodeAttr(String nodeName, String attrName) {
		Element node = Find(nodeName);
		// The attribute is checked first so that a missing attribute gives null, not the empty
		// string the DOM returns for it.
		return node == null || !node.hasAttribute(attrName) ? null : node.getAttribute(attrName);
	}

	@Override
	public void SetNodeAttr(String nodeName, String attrName, String value) {
		Element node = Find(nodeName);
		if (node == null) {
			node = doc.createElement(nodeName);
			// The new node sits under the root even when nodes of similar names are nested deeper.
			doc.getDocumentElement().appendChild(node);
		}
		node.setAttribute(attrName, value);
	}

	@Override
	public void SaveCfgFile(OutputStream os) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
			os.close();
		} catch (Exception e) {
			throw new IllegalStateException("configuration not written", e);
		}
	}
}
