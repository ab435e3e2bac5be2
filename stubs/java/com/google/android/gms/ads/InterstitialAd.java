/*
 * Stand-in for the Google Mobile Ads interstitial, which no registry serves: never loads, so its
 * listener is never called and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** Loads nothing. */
	public void loadAd(AdRequest adRequest) {
	}

	public void setAdListener(AdListener listener) {
	}

	/** Shows nothing. */
	public void show() {
	}
}
