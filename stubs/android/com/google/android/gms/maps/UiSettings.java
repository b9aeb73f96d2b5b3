/*
 * Stand-in for the Google Maps renderer's map controls; the stand-in map shows none.
 */
package com.google.android.gms.maps;

public class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
