/*
 * Stand-in for the Google Maps renderer's marker image: the bitmap it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The real class has no getter for its bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
