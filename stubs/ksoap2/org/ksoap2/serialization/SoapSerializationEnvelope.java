/*
 * Stand-in for ksoap2's SOAP 1.1 envelope (ksoap2-android is not served by any registry here):
 * writes bodyOut as an .asmx service takes it and reads the reply's body element into bodyIn.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;

	/** The request: the method element in its namespace, one child element per property. */
	public byte[] createRequest() throws IOException {
		SoapObject req = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
				.append('<').append(req.name).append(" xmlns=\"").append(escape(req.namespace)).append("\">");
		for (int i = 0; i < req.names.size(); i++) {
			String n = req.names.get(i);
			sb.append('<').append(n).append('>').append(escape(String.valueOf(req.values.get(i))))
					.append("</").append(n).append('>');
		}
		sb.append("</").append(req.name).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	/** Reads the reply: the first element of the Body becomes bodyIn; a Fault throws. */
	public void parseResponse(byte[] data) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
			body = (Element) env.getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new IOException("bad SOAP reply: " + e);
		}
		Element first = firstElement(body);
		if (first == null) {
			throw new IOException("empty SOAP body");
		}
		if ("Fault".equals(first.getLocalName())) {
			throw new IOException("SOAP fault: " + first.getTextContent());
		}
		bodyIn = read(first);
	}

	private static Object read(Element e) {
		if (firstElement(e) == null) {
			String text = e.getTextContent();
			return text.length() == 0 ? new SoapObject(e.getNamespaceURI(), "anyType") : text;
		}
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				so.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return so;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
