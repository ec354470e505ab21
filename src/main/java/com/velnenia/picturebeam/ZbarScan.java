/*
 * Scans a QR code from the live camera preview. The camera is opened in onResume and released in
 * onPause, so it is held only while the screen is in the foreground. surfaceCreated attaches the
 * preview surface. Each preview frame goes to onPreviewFrame, which tries ZXing's QRCodeReader on
 * it and finishes with the text at the first success.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code: decodes the camera's preview frames and, at the first code, finishes with
 * RESULT_OK and the code's text in "SCAN_RESULT". Back finishes with RESULT_CANCELED.
 */
public class ZbarScan extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		this.setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.camera = Camera.open();
		this.camera.setPreviewCallback(this);
		this.camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before release, so no frame is delivered for a camera that is
		// already released.
		this.camera.setPreviewCallback(null);
		this.camera.stopPreview();
		this.camera.release();
		this.camera = null;
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		try {
			// Guards the case where the surface comes up while no camera is held.
			if (this.camera != null) {
				this.camera.setPreviewDisplay(holder);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	public void surfaceDestroyed(final SurfaceHolder holder) {
	}

	/** Frames come in the camera's default NV21 format, whose first plane is the luminance. */
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		// The preview size is read for each frame, so the buffer is read with the dimensions it
		// was captured at.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The crop covers the whole frame, unreversed. HybridBinarizer turns its luminance
			// into black and white for the reader.
			final String text = this.reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width,
					size.height, 0, 0, size.width, size.height, false)))).getText();
			this.setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			this.finish();
		} catch (final ReaderException e) {
			// no QR code in this frame: wait for the next one
		}
	}
}
