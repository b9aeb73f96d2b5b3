package com.zenranex.comm.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the players' avatars from the avatar service in the background and keeps them by id.
 */
public class BitMapDownloader {
	private static final String AVATAR_URL = "http://avatar.example/%d/picture";
	private static BitMapDownloader instance;
	private final Map<Long, Bitmap> bitmaps = new HashMap<Long, Bitmap>();

	public static synchronized BitMapDownloader getInstance() {
		if (instance == null) {
			instance = new BitMapDownloader();
		}
		return instance;
	}

	/**
	 * Returns the avatar once it has been fetched, else null; the first call for an id starts
	 * fetching it.
	 */
	public synchronized Bitmap getBitmapByID(final long facebookid) {
		// The null entry marks the id as being fetched, so repeated calls start one fetch only. A
		// failed or undecodable fetch leaves that null, so the id is never fetched again.
		if (!bitmaps.containsKey(facebookid)) {
			bitmaps.put(facebookid, null);
			new Thread() {
				public void run() {
					try {
						// %d is replaced by the id.
						InputStream is = new URL(String.format(AVATAR_URL, facebookid)).openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						// Takes the same lock as getBitmapByID, so the map is never changed while
						// it is being read.
						synchronized (BitMapDownloader.this) {
							bitmaps.put(facebookid, bitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		return bitmaps.get(facebookid);
	}
}
