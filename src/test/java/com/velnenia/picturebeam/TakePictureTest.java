/*
 * Covers TakePicture against the server fixture. Launched from the launcher it must show the scan,
 * settings and add buttons. Launched from home it must go straight to the camera. Each beam
 * registers one id whose value lists one comma-separated digest per uploaded photo. A long press
 * must remove a photo and register the beam again. Mail, SMS and Facebook must share the beam's
 * file, URL and path. A cancelled camera, no network and a stopped server must each end in their
 * own toast or dialog.
 */
package com.velnenia.picturebeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.facebook.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class TakePictureTest extends BeamTestBase {

	@Test
	public void launcherShowsTakePictureAndHomeOpensCamera() {
		// The package's launch intent must resolve to TakePicture. Before any photo is beamed, the
		// mail button must stay invisible.
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velnenia.picturebeam");
		final TakePicture activity = Robolectric.buildActivity(TakePicture.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scan).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mail).getVisibility());

		// A home-category start must open the camera for a result, with EXTRA_OUTPUT naming the
		// file that the photo is written to.
		final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		final TakePicture fromHome = Robolectric.buildActivity(TakePicture.class, home).setup().get();
		final Intent camera = shadowOf(fromHome).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void beamsAPhoto() throws Exception {
		// Telephony is switched on before beaming, because the SMS button is checked visible
		// afterwards.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.telephony", true);
		final TakePicture activity = beam(Color.RED);

		assertEquals(1, this.server.beams.size());
		final String idar = this.server.beams.keySet().iterator().next();
		// One photo gives a digest list with no comma, which splits into one digest.
		assertEquals(1, this.server.beams.get(idar).split(",").length);
		assertTrue(this.server.pictures.containsKey(this.server.beams.get(idar)));
		// The QR code on screen must decode to the URL built from the registered id.
		assertEquals(UploadUtils.getUrlFromIdar(idar), decodeQRCode((android.widget.ImageView) activity.findViewById(R.id.image)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.msg).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.share).getVisibility());
	}

	@Test
	public void cameraCancelledNoNetworkAndServerDownAreTold() throws Exception {
		final TakePicture cancelled = beam();
		cancelled.findViewById(R.id.add).performClick();
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancel before any photo is beamed must toast and then close the activity.
		assertEquals("Picture is not taken", ShadowToast.getTextOfLatestToast());
		assertTrue(cancelled.isFinishing());

		final TakePicture offline = beam();
		final ConnectivityManager network = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network means offline. The online info is saved first and put back after
		// this block so that later beams can upload.
		shadowOf(network).setActiveNetworkInfo(null);
		offline.findViewById(R.id.add).performClick();
		shadowOf(offline).receiveResult(shadowOf(offline).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Going offline must show a dialog and register nothing on the server.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(this.server.beams.isEmpty());
		shadowOf(network).setActiveNetworkInfo(online);

		// once a photo is beamed, cancelling the next one keeps the beam open
		final TakePicture beamed = beam(Color.RED, Color.BLUE);
		beamed.findViewById(R.id.add).performClick();
		shadowOf(beamed).receiveResult(shadowOf(beamed).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(beamed.isFinishing());

		// Once the server is stopped, every request fails. Registering again after a removal then
		// gives "Beam is not registered", and a new beam gives "Picture is not uploaded".
		this.server.stop();
		longPressOk(beamed, 0);
		assertEquals("Beam is not registered", ShadowToast.getTextOfLatestToast());
		final TakePicture failed = beam(Color.GREEN);
		assertEquals("Picture is not uploaded", ShadowToast.getTextOfLatestToast());
		// After a failed upload, the mail button must stay hidden, as it was before any beam.
		assertEquals(View.INVISIBLE, failed.findViewById(R.id.mail).getVisibility());
	}

	@Test
	public void morePhotosShareOneIdAndLongPressRemovesOne() throws Exception {
		final TakePicture activity = beam(Color.RED, Color.BLUE);
		assertEquals(1, this.server.beams.size());
		// Both photos share one id, whose value lists their two digests.
		final String[] digests = this.server.beams.values().iterator().next().split(",");
		assertEquals(2, digests.length);
		assertTrue(this.server.pictures.keySet().containsAll(Arrays.asList(digests)));

		longPressOk(activity, 0);
		// Removing the first photo registers the same id again with only the second digest.
		assertEquals(digests[1], this.server.beams.values().iterator().next());
		activity.findViewById(R.id.mail).performClick();
		assertEquals(1, startedActivity(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// The test expects a beam's last photo not to be removable: the toast shows and the
		// registered digest stays the same.
		longPressOk(activity, 0);
		assertEquals("Sorry Action not possible!", ShadowToast.getTextOfLatestToast());
		assertEquals(digests[1], this.server.beams.values().iterator().next());
	}

	@Test
	public void sharesByMailSmsAndFacebook() throws Exception {
		final TakePicture activity = beam(Color.GREEN);
		final String idar = this.server.beams.keySet().iterator().next();

		activity.findViewById(R.id.mail).performClick();
		final Uri photo = (Uri) startedActivity(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// The mail attachment must point to a file that exists on disk, not just a URI.
		assertTrue(new File(photo.getPath()).isFile());
		activity.findViewById(R.id.msg).performClick();
		// The SMS body must be the beam URL alone.
		assertEquals(UploadUtils.getUrlFromIdar(idar), startedActivity(activity).getStringExtra("sms_body"));
		activity.findViewById(R.id.share).performClick();
		assertEquals(FacebookActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
		assertEquals(Arrays.asList(photo.getPath()), FacebookActivity.imgPath);

		// POSTED is static and lives as long as the process, so it is cleared before the count
		// below.
		Request.POSTED.clear();
		final FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class).setup().get();
		// The test expects logging in to post the photo once through the stub Request and then
		// close FacebookActivity.
		logIn(facebook, "Ann");
		assertEquals(1, Request.POSTED.size());
		assertTrue(facebook.isFinishing());
	}
}
