/*
 * Sends one SOAP 1.1 request that carries a single string property named "dataParam" to a fixed
 * endpoint, and returns the response as text. A failed call returns the exception text in place of
 * a response.
 */
package com.galravo.util;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Internal PR Web Service Caller class
 *
 */
public class WSCaller {
	//XML namespace of the internal PR web service
	public final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	//The system property pr.soap.address replaces it (runs and tests point it at this machine)
	public final String SOAP_ADDRESS = System.getProperty("pr.soap.address", "http://203.0.113.10/Service1.asmx");

	/**
	 * Call a web service operation via SOAP 1.1
	 * @param dataParam The parameter is passed to Soap
	 * @param operationName the operation name of web service
	 * @param soapAction the SOAPAction passed to HttpTransportSE.call
	 * @return the response, or the error text if the call failed
	 */
	public String CallWsOperation(String dataParam, String operationName, String soapAction) {
		// The operation element is qualified with the service namespace and named after
		// operationName.
		SoapObject so = new SoapObject(WSDL_TARGET_NAMESPACE, operationName);
		PropertyInfo info = new PropertyInfo();
		info.setName("dataParam");
		info.setValue(dataParam);
		info.setType(String.class);

		so.addProperty(info);

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Serializes the request in the form ASP.NET web services expect.
		sse.dotNet = true;

		sse.setOutputSoapObject(so);

		HttpTransportSE ht = new HttpTransportSE(SOAP_ADDRESS);

		Object result;
		try {
			ht.call(soapAction, sse);
			result = sse.getResponse();

		} catch (Exception ex) {
			// The caller receives a string either way, and an error string looks like any other
			// response to code that stores it unchecked.
			result = ex.toString();
		}

		// toString gives the text of a primitive response, or the error text set above.
		return result.toString();
	}
}
