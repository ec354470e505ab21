/*
 * Finds the PictureBeam folder on external storage, creating it when missing, and writes bitmaps
 * into it. saveToSD writes a JPEG under the name the caller chooses. saveQRCodeToSD writes a PNG
 * always named qrcode.png, so each new code replaces the last one.
 */
package com.velnenia.picturebeam;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's folder on external storage, where the pictures and the QR codes are saved.
 */
public class PictureBeam {

	public File folder() {
		final File dir = new File(Environment.getExternalStorageDirectory(), "PictureBeam");
		// The result of mkdirs is ignored. It is false when the folder already exists, which is
		// the usual case.
		dir.mkdirs();
		return dir;
	}

	/** Saves the picture as a JPEG under the given name and returns its file. */
	public File saveToSD(final Bitmap bitmap, final String name) throws IOException {
		return this.save(bitmap, Bitmap.CompressFormat.JPEG, name);
	}

	/** Saves the QR code as a PNG image; returns its Uri, or null when it can't be written. */
	public Uri saveQRCodeToSD(final Bitmap qrCode) {
		try {
			return Uri.fromFile(this.save(qrCode, Bitmap.CompressFormat.PNG, "qrcode.png"));
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private File save(final Bitmap bitmap, final Bitmap.CompressFormat format, final String name) throws IOException {
		final File file = new File(this.folder(), name);
		final FileOutputStream out = new FileOutputStream(file);
		try {
			// Quality 100 is the highest JPEG setting. PNG is lossless and ignores it.
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
