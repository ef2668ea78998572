package org.ksoap2.serialization;

/*
 * Stand-in for ksoap2-android (not served by Maven Central), written from its callers in
 * com.galravo.util.WSCaller; only what WSCaller uses. One parameter of a SOAP call.
 */
public class PropertyInfo {
	String name;
	Object value;
	Object type;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** kept for the caller; values are written as their text */
	public void setType(Object type) {
		this.type = type;
	}
}
