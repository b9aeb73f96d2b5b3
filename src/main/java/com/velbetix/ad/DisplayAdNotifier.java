package com.velbetix.ad;

import android.view.View;

import com.velbetix.ad.model.AdData;

/**
 * Receives the view built for the next ad, or why none could be built.
 */
public interface DisplayAdNotifier {
	public void getDisplayAdResponse(View _view, AdData _data);

	/**
	 * Called instead of getDisplayAdResponse when no view can be built for the next ad.
	 */
	public void getDisplayAdResponseFailed(String _error);
}
