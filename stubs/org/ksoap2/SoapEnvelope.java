/*
 * Unlike ksoap2, whose envelope writes to an XmlSerializer and parses from an XmlPullParser, write
 * here returns a string and parse takes a stream.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for ksoap2-android (not served by Maven Central), written from its callers in
 * com.galravo.util.WSCaller and the SOAP 1.1 spec; only what WSCaller uses.
 * A SOAP envelope: what is sent in its Body and what came back in it.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/** the object written into the Body of the request */
	public Object bodyOut;
	/** the first element in the Body of the answer */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** the request as an XML document */
	public abstract String write();

	/** reads the answer; sets bodyIn */
	public abstract void parse(InputStream in) throws IOException;
}
