/*
 * Tests FinalImage end to end against the test server. FinalImage is started with photo files in
 * "paths". The tests check what the server received, the QR code on screen, removal by long press,
 * the sharing buttons, and adding a picture from a Dropbox folder on disk. digests() asserts that
 * exactly one beam is registered and splits its comma-separated digest list.
 */
package com.velnenia.picturebeam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class FinalImageTest extends BeamTestBase {

	private FinalImage start(final int... colors) throws Exception {
		final String[] paths = new String[colors.length];
		for (int i = 0; i < colors.length; i++) {
			// Numbered names such as photo0.jpg and photo1.jpg keep each colour's file apart.
			paths[i] = writePhoto(new File(Environment.getExternalStorageDirectory(), "photo" + i + ".jpg"), colors[i]).getPath();
		}
		FinalImage.photo = new ColorDrawable(Color.GRAY);
		final FinalImage activity = Robolectric.buildActivity(FinalImage.class, new Intent().putExtra("paths", paths)).setup().get();
		// Runs queued main-looper work so the activity's background results have landed before the
		// checks.
		idle();
		return activity;
	}

	private String[] digests() {
		assertEquals(1, this.server.beams.size());
		return this.server.beams.values().iterator().next().split(",");
	}

	@Test
	public void beamsTheGivenFilesRemovesByLongPressAndShares() throws Exception {
		final FinalImage activity = start(Color.RED, Color.BLUE);
		// With one beam registered, its key is the idar, and the QR code shown must hold the beam
		// URL built from it.
		final String idar = this.server.beams.keySet().iterator().next();
		final String url = UploadUtils.getUrlFromIdar(idar);
		assertEquals(2, digests().length);
		assertTrue(this.server.pictures.keySet().containsAll(java.util.Arrays.asList(digests())));
		assertEquals(url, decodeQRCode((ImageView) activity.findViewById(R.id.image)));

		// The second digest is remembered. After removing position 0, the beam must list only that
		// digest. A second removal leaves no picture, and the test expects a refusal.
		final String kept = digests()[1];
		longPressOk(activity, 0);
		assertArrayEquals(new String[] { kept }, digests());
		longPressOk(activity, 0);
		assertEquals("Sorry Action not possible!", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.mail).performClick();
		// Mail attaches the saved QR code file, which is decoded back to check that it holds the
		// beam URL.
		final Uri code = startedActivity(activity).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(url, decodeQRCode(android.graphics.BitmapFactory.decodeFile(code.getPath())));
		activity.findViewById(R.id.msg).performClick();
		assertEquals(url, startedActivity(activity).getStringExtra("sms_body"));
		activity.findViewById(R.id.share).performClick();
		assertEquals(FacebookActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
		// Share must hand FacebookActivity the very bitmap shown on screen, through its static
		// field.
		assertSame(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap(), FacebookActivity.image);

		// With the server stopped, removal and upload both fail, and each toast must name the step
		// that failed.
		this.server.stop();
		longPressOk(start(Color.RED, Color.BLUE), 0);
		assertEquals("Beam is not registered", ShadowToast.getTextOfLatestToast());
		start(Color.GREEN);
		assertEquals("Picture is not uploaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addsAPictureFromTheLinkedDropbox() throws Exception {
		final File dropbox = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.folder", dropbox.getPath());
		writePhoto(new File(dropbox, "beach.jpg"), Color.YELLOW);
		// Only the JPEG should be listed, so the count of 1 asserted below checks the image
		// filter.
		Files.write(new File(dropbox, "notes.txt").toPath(), "no picture".getBytes());

		final FinalImage activity = start(Color.RED, Color.BLUE);
		activity.findViewById(R.id.add).performClick();
		final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// No keys are stored yet, so UploadDropbox must cancel and finish at once.
		final UploadDropbox unlinked = Robolectric.buildActivity(UploadDropbox.class, pick).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unlinked).getResultCode());
		assertTrue(unlinked.isFinishing());

		// With the keys stored in "prefs", the next UploadDropbox is expected to start linked.
		activity.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "key").putString("ACCESS_SECRET", "secret").commit();
		final UploadDropbox linked = Robolectric.buildActivity(UploadDropbox.class, pick).setup().get();
		assertEquals(1, linked.getListView().getCount());
		shadowOf(linked.getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(linked).getResultCode());

		// One picture is removed first, so adding the Dropbox picture brings the beam back to two.
		longPressOk(activity, 0);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(linked).getResultIntent());
		idle();
		final String[] digests = digests();
		assertEquals(2, digests.length);
		// each picture is uploaded under its own digest: the saved file is named after its hash
		final File folder = new PictureBeam().folder();
		for (final String digest : digests) {
			// Each saved file is named by the part of its digest before the first 'z' plus
			// ".jpeg". Its bytes must equal what the server stored under that digest.
			final File saved = new File(folder, digest.substring(0, digest.indexOf('z')) + ".jpeg");
			assertArrayEquals(Files.readAllBytes(saved.toPath()), this.server.pictures.get(digest));
		}
	}
}
