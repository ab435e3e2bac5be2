/*
 * Stand-in for the Google Mobile Ads banner size, which no registry serves: a plain marker value.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
