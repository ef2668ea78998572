package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/*
 * Stand-in for ksoap2-android (not served by Maven Central), written from its callers in
 * com.galravo.util.WSCaller and the SOAP 1.1 spec; only what WSCaller uses.
 * Writes a SoapObject as the Body of a SOAP 1.1 request and reads the value of the answer.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET (asmx) services: the parameters are qualified by the operation's namespace */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	@Override
	public String write() {
		SoapObject so = (SoapObject) bodyOut;
		String tag = dotNet ? so.name : "n0:" + so.name;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(so.namespace)).append("\">");
		// Each value is written as bare text with no xsi:type attribute, which ksoap2 adds unless
		// implicitTypes is set.
		for (PropertyInfo p : so.properties)
			xml.append('<').append(p.name).append('>').append(escape(String.valueOf(p.value))).append("</").append(p.name).append('>');
		xml.append("</").append(tag).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	@Override
	public void parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body");
			bodyIn = body.getLength() == 0 ? null : firstElement(body.item(0));
		} catch (Exception ex) {
			throw new IOException("unreadable SOAP answer: " + ex);
		}
		if (bodyIn == null)
			throw new IOException("SOAP answer without a body");
	}

	/**
	 * @return the text of the first element in the XxxResponse element (the XxxResult value),
	 *         or null if it has none
	 * @throws IOException if the answer is a SOAP Fault
	 */
	public Object getResponse() throws IOException {
		// Unlike ksoap2, which returns a SoapPrimitive and throws a SoapFault, this returns the
		// plain String text and throws a plain IOException.
		Element response = (Element) bodyIn;
		if (ENV.equals(response.getNamespaceURI()) && "Fault".equals(response.getLocalName())) {
			NodeList text = response.getElementsByTagName("faultstring");
			throw new IOException("SOAP Fault: " + (text.getLength() > 0 ? text.item(0).getTextContent() : ""));
		}
		Element result = firstElement(response);
		return result == null ? null : result.getTextContent();
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
