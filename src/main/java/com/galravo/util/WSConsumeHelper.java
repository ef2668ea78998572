/*
 * Thin wrapper over WSCaller: every call creates a new caller and invokes the GetInternalPr
 * operation with the given id. The caller's result string is returned unchanged.
 */
package com.galravo.util;

import android.app.Activity;

/**
 * Calls of the internal PR web service
 *
 */
public class WSConsumeHelper {
	/** the operation of the internal PR web service that gives the PR items */
	public static final String INTERNAL_PR_OPERATION = "GetInternalPr";

	/**
	 * Asks the internal PR web service for the PR items of a kind
	 * 
	 * @param parent
	 * @param id
	 *            the kind of PR ("1000" is the interstitial)
	 * @return image@__@link@__@image@__@link..., or the error text if the call failed
	 */
	public static String callInternalPr(Activity parent, String id) {
		WSCaller caller = new WSCaller();
		// The action is the caller's namespace with the operation name appended directly; no
		// separator is added here.
		return caller.CallWsOperation(id, INTERNAL_PR_OPERATION, caller.WSDL_TARGET_NAMESPACE + INTERNAL_PR_OPERATION);
	}
}
