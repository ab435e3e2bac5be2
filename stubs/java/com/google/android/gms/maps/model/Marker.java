/*
 * Stand-in for the Google Maps marker, which is only served for androidx and does not fit
 * support-v4: holds what its options gave.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String title;
	private final String snippet;
	private final LatLng position;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		title = options.title;
		snippet = options.snippet;
		position = options.position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}
}
