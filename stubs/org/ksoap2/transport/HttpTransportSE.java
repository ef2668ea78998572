package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Stand-in for ksoap2-android (not served by Maven Central), written from its callers in
 * com.galravo.util.WSCaller and the SOAP 1.1 spec; only what WSCaller uses.
 * POSTs an envelope to the service address with its SOAPAction and reads the answer into it.
 */
public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Only IOException is declared here, while ksoap2's call also throws XmlPullParserException,
	 * so parse errors arrive as IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream os = connection.getOutputStream();
			os.write(request);
			os.close();

			// a SOAP Fault comes with status 500: its envelope is read all the same
			int status = connection.getResponseCode();
			InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (is == null)
				throw new IOException("HTTP " + status + " from " + url);
			try {
				envelope.parse(is);
			} finally {
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
