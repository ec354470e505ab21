/*
 * Drives the QR path from camera to sharing: ZbarScan must turn a preview frame into a
 * SCAN_RESULT, TakePicture must hand a scanned beam URL on to HistoryActivity, and
 * ShareFromHistory must share that beam by QR code, SMS, mail and Facebook. The server fixture
 * from BeamTestBase keeps what the app registered and uploaded in its beams and pictures maps,
 * which the assertions read back. A scan that is cancelled, or a text that names no registered
 * beam, must add nothing to the history.
 */
package com.velnenia.picturebeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

public class ScanHistoryTest extends BeamTestBase {

	@Test
	public void scanAnswersTheTextOfAQRCodeInAPreviewFrame() throws Exception {
		// setup takes the activity through create, start and resume, so its camera field, read
		// next by reflection, is expected to be set by then.
		final ZbarScan scan = Robolectric.buildActivity(ZbarScan.class).setup().get();
		final Camera camera = ReflectionHelpers.getField(scan, "camera");
		final Camera.Size size = camera.getParameters().getPreviewSize();
		final Bitmap code = Utils.encodeAsQRCode("hello beam");
		// NV21: a luminance byte a pixel, then the colour plane, left grey
		final byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The buffer holds width*height luminance bytes plus half as many colour bytes, so a
		// 640x480 preview needs 307200 + 153600 = 460800 bytes. 128 is the midpoint of an unsigned
		// byte, which means no colour; the luminance bytes are overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Pixels outside the bitmap stay white, which gives the code a light border. Only
				// exact Color.BLACK counts as dark, so any grey pixel is read as light.
				final boolean dark = x < code.getWidth() && y < code.getHeight() && code.getPixel(x, y) == Color.BLACK;
				// Rows are stored one after another, so with a width of 640 the pixel at x=3, y=2
				// is byte 2*640+3 = 1283.
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		// The Robolectric shadow calls the preview callback directly, so the result is already set
		// when the assertions below run.
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("hello beam", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
	}

	@Test
	public void scannedBeamGoesIntoTheHistoryAndIsSharedFromThere() throws Exception {
		final TakePicture beam = beam(Color.RED, Color.BLUE);
		// This takes the only key in the map, so it relies on the two photos having been
		// registered as one beam.
		final String url = UploadUtils.getUrlFromIdar(this.server.beams.keySet().iterator().next());
		beam.findViewById(R.id.scan).performClick();
		// The scan button must start ZbarScan for a result. The result is then fed back by hand
		// with the beam's URL, so no camera frame is needed.
		final Intent scan = shadowOf(beam).getNextStartedActivityForResult().intent;
		assertEquals(ZbarScan.class.getName(), scan.getComponent().getClassName());
		shadowOf(beam).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url));

		// The history activity is built from the intent that TakePicture started once it received
		// the scan result.
		final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, startedActivity(beam)).setup().get();
		idle();
		final ListView list = history.getListView();
		// The test expects two rows from the one beam of two photos.
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(0);
		final Intent open = startedActivity(history);
		assertEquals(ShareFromHistory.class.getName(), open.getComponent().getClassName());

		final ShareFromHistory share = Robolectric.buildActivity(ShareFromHistory.class, open).setup().get();
		// The share screen must show the same beam URL as a QR code.
		assertEquals(url, decodeQRCode((ImageView) share.findViewById(R.id.image)));
		share.sendSMS(null);
		assertEquals(url, startedActivity(share).getStringExtra("sms_body"));
		share.sendEmail(null);
		final Uri picture = (Uri) startedActivity(share).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// The attached file's name must be one of the digests under which the server keeps
		// uploaded pictures.
		assertTrue(this.server.pictures.containsKey(new File(picture.getPath()).getName()));
		share.sendFB(null);
		// imgPath is a static field of FacebookActivity, so it still holds the path after the
		// share call returns.
		assertEquals(Arrays.asList(picture.getPath()), FacebookActivity.imgPath);
		share.doClose(null);
		assertTrue(share.isFinishing());
	}

	@Test
	public void cancelledScanAndNoBeamAddNothing() throws Exception {
		final TakePicture beam = beam();
		beam.findViewById(R.id.scan).performClick();
		// The scan is cancelled with null data, which must give only the toast and no history
		// entry.
		shadowOf(beam).receiveResult(shadowOf(beam).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Scan Cancelled", ShadowToast.getTextOfLatestToast());

		// The second text has the form of a beam URL, but its id was never registered, so the
		// server answers 404.
		for (final String text : new String[] { "hello beam", this.server.url() + "beam/unknown" }) {
			final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
					new Intent().putExtra("scanresult", text)).setup().get();
			idle();
			assertEquals("Not a beam: " + text, ShadowToast.getTextOfLatestToast());
			assertEquals(0, history.getListView().getCount());
		}
	}
}
