package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for ksoap2-android (not served by Maven Central), written from its callers in
 * com.galravo.util.WSCaller; only what WSCaller uses. The operation element of a request
 * with its parameters.
 */
public class SoapObject {
	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}
}
