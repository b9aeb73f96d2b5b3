/*
 * Stand-in for the Google Maps renderer's marker: position, title and image.
 */
package com.google.android.gms.maps.model;

public class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}

	/** The marker's image, for a caller that checks what the map shows. */
	public BitmapDescriptor getIcon() {
		return options.icon;
	}
}
