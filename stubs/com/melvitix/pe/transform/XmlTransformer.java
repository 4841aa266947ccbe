/* Stand-in for the web platform's XML message format: a map becomes <Message><Name>value</Name>...</Message> and back. */
package com.melvitix.pe.transform;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlTransformer implements Transformer {
	private static final String ROOT = "Message";

	/** Entries with a null value are left out; names are sorted. */
	public Object format(Object data, Map variables) throws TransformException {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(ROOT).append('>');
		for (Iterator it = new TreeMap((Map) data).entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() != null) {
				sb.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue().toString()))
						.append("</").append(entry.getKey()).append('>');
			}
		}
		return sb.append("</").append(ROOT).append('>').toString();
	}

	public Object parse(Object message, Map variables) throws TransformException {
		try {
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(message.toString()))).getDocumentElement();
			Map result = new HashMap();
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					result.put(node.getNodeName(), node.getTextContent());
				}
			}
			return result;
		} catch (Exception e) {
			throw new TransformException("peservice.invalid_message", e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
