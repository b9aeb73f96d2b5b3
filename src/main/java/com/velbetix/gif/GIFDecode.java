package com.velbetix.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF into its frames (with glide's decoder) and plays them round in order.
 */
public class GIFDecode {
	public static class GifFrame {
		public Bitmap image;
		/** How long the frame shows, in ms. */
		public int delay;

		public GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	private final List<GifFrame> frames = new ArrayList<GifFrame>();
	private int current = -1;

	/**
	 * Reads and decodes the whole stream; returns the decoder's status (0 when it is fine).
	 */
	public int read(InputStream is) {
		// Every request gets a new allocation and release keeps nothing, so no bitmap already
		// stored in frames is handed out again.
		StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
			public Bitmap obtain(int width, int height, Bitmap.Config config) {
				return Bitmap.createBitmap(width, height, config);
			}

			public void release(Bitmap bitmap) {
			}

			public byte[] obtainByteArray(int size) {
				return new byte[size];
			}

			public void release(byte[] bytes) {
			}

			public int[] obtainIntArray(int size) {
				return new int[size];
			}

			public void release(int[] array) {
			}
		});
		// 0 passes the content length as unknown. The status is returned as it is, and the caller
		// decides what a nonzero status means.
		int status = decoder.read(is, 0);
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			// The decoder starts before the first frame, so advance has to come before
			// getNextFrame.
			decoder.advance();
			frames.add(new GifFrame(decoder.getNextFrame(), decoder.getNextDelay()));
		}
		return status;
	}

	public Bitmap getFrame(int n) {
		// An index past the end gives null, while a negative one throws.
		return n < frames.size() ? frames.get(n).image : null;
	}

	public Bitmap next() {
		return nextFrame().image;
	}

	public GifFrame nextFrame() {
		// Wraps to 0 after the last frame, and the first call returns frame 0. With no frames the
		// modulo by zero throws.
		current = (current + 1) % frames.size();
		return frames.get(current);
	}
}
