/*
 * Stand-in for the Google Maps callback, which is only served for androidx and does not fit
 * support-v4.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
