/*
 * Scales a bitmap to fit a box while keeping its aspect ratio.
 */
package com.velnenia.picturebeam;

import android.graphics.Bitmap;

public final class ImageUtil {

	/** Scales the picture down to fit maxWidth x maxHeight, keeping its aspect ratio. */
	public static Bitmap scaleBitmap(final Bitmap bitmap, final int maxWidth, final int maxHeight) {
		// The ratio is capped at 1, so small pictures are never enlarged. For example, 2000x1000
		// into 1024x768 gives min(0.512, 0.768) = 0.512, which yields 1024x512.
		final float ratio = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
	}
}
