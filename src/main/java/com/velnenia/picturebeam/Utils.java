/*
 * Gathers helpers for three jobs: drawing text as a QR code bitmap, decoding an image file at
 * reduced size, and keeping the Facebook user name in the "facebook" shared preferences.
 */
package com.velnenia.picturebeam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class Utils {

	private static final int QR_SIZE = 400;

	public static Bitmap encodeAsQRCode(final String contents) throws WriterException {
		// The writer's matrix is at least 400 x 400 and can be larger, so its own width and height
		// are read back below.
		final BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
		final int width = matrix.getWidth();
		final int height = matrix.getHeight();
		final int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are row-major: (x, y) sits at index y * width + x, matching the stride
				// that setPixels is given.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** Decodes the file, sampled down towards the requested size. */
	public static Bitmap loadBitmapFromFile(final String path, final int reqWidth, final int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills in the picture's size. The sample size computed from that
		// size is then used for the real decode, so a large picture is not loaded at full size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = FinalImage.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static String getFBUserName(final Context context) {
		return context.getSharedPreferences("facebook", Context.MODE_PRIVATE).getString("name", "");
	}

	public static void persistFBUserName(final String name, final Context context) {
		// commit writes the preference at once and waits until it is stored.
		context.getSharedPreferences("facebook", Context.MODE_PRIVATE).edit().putString("name", name).commit();
	}
}
