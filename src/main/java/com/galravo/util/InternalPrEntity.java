/*
 * Plain value pair with public mutable fields; the constructor stores both strings as given,
 * without checks.
 */
package com.galravo.util;

/**
 * One Internal PR item: the address of its image and its store link
 * (the part after "market://details?")
 */
public class InternalPrEntity {
	public String bitmapUrl;
	public String prLink;

	public InternalPrEntity(String bitmapUrl, String prLink) {
		this.bitmapUrl = bitmapUrl;
		this.prLink = prLink;
	}
}
