package com.galravo.util;

import org.ksoap2.a.f;
import org.ksoap2.a.g;
import org.ksoap2.a.i;
import org.ksoap2.b.a;

/**
 * Internal PR Web Service Caller class
 *
 */
public class WSCaller {
	//This is the address of all internal PR web service
	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	public final String SOAP_ADDRESS = "http://203.0.113.10/Service1.asmx";

	/**
	 * Call a web service operation via SOAP 1.1
	 * @param dataParam The parameter is passed to Soap
	 * @param operationName the operation name of web service
	 * @param soapAction The SOAPOperation to call is passed to HttpTransport
	 * @return the response, or the error text if the call failed
	 */
	public String CallWsOperation(String dataParam, String operationName, String soapAction) {
		g so = new g(WSDL_TARGET_NAMESPACE, operationName);
		f info = new f();
		info.a("dataParam");
		info.b(dataParam);
		info.a(String.class);

		so.a(info);

		i sse = new i(110);
		sse.p = true;

		sse.a(so);

		a ht = new a(SOAP_ADDRESS);

		Object result;
		try {
			ht.a(soapAction, sse);
			result = sse.a();

		} catch (Exception ex) {
			result = ex.toString();
		}

		return result.toString();
	}
}
