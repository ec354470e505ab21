/*
 * Shared setup and helpers for the Robolectric tests. Before each test it starts a fresh
 * BeamServer and points the server property at it, makes AsyncTasks run in place, registers a
 * media content provider, and clears any Facebook session left by an earlier test. After each test
 * it stops the server. The helpers play the outside world: the camera answering IMAGE_CAPTURE, the
 * user confirming a long-press dialog, Facebook's login screen, and a QR reader that checks the
 * codes the app draws.
 */
package com.velnenia.picturebeam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.ImageView;

import beamserver.BeamServer;

import com.facebook.Session;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

/** Runs each test against a fresh stand-in beam server, with AsyncTasks run in place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeamTestBase.MediaGetBitmap.class)
public abstract class BeamTestBase {

	protected BeamServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test keeps beams and pictures from carrying over. Its url() becomes the
		// base that Constants.serverUrl reads.
		this.server = new BeamServer(0);
		System.setProperty("picturebeam.server", this.server.url());
		// Each task's background work runs inline during execute. What it posts back to the main
		// looper runs when idle() is called.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registers MediaScanner under the MediaStore authority, so resolver calls to that
		// authority reach this class.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// the sandbox keeps the app's classes from test to test: each test starts logged out
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
	}

	/** MediaStore's own getBitmap, which Robolectric replaces with a blank picture: it decodes the file. */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaGetBitmap {
		@Implementation
		protected static Bitmap getBitmap(final ContentResolver resolver, final Uri uri) throws Exception {
			// Opening through the resolver lets a file: URI reach the real file, which is then
			// decoded. try-with-resources closes the stream.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** The device's media scanner, as the camera intent of an old target uses it: it keeps file: URIs. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(final String method, final String arg, final Bundle extras) {
			final Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
			// The remaining operations do nothing and answer null or 0.
			return null;
		}

		@Override
		public String getType(final Uri uri) {
			return null;
		}

		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			return null;
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] args) {
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
			return 0;
		}
	}

	@After
	public void stopServer() {
		this.server.stop();
	}

	static void idle() {
		// Runs every task queued on the main looper, such as AsyncTask results and posted UI work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a picture of one colour as a JPEG file. */
	static File writePhoto(final File file, final int color) throws Exception {
		// Each colour gives different file bytes, so photos of different colours get different
		// digests.
		final Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Creates the folders the target path needs, which may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Plays the camera: answers the activity's IMAGE_CAPTURE with a photo at the file it names. */
	static void takePhoto(final Activity activity, final int color) throws Exception {
		// Takes the next activity started for a result, expected to be the capture intent. It
		// writes the photo where EXTRA_OUTPUT points, then delivers RESULT_OK.
		final ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		final Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePhoto(new File(output.getPath()), color);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		idle();
	}

	/** Starts TakePicture and beams a photo of each colour. */
	static TakePicture beam(final int... colors) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the clicks.
		final TakePicture activity = Robolectric.buildActivity(TakePicture.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		for (final int color : colors) {
			// Each click starts a new capture, which takePhoto then answers.
			activity.findViewById(R.id.add).performClick();
			takePhoto(activity, color);
		}
		return activity;
	}

	/** Long-presses a thumbnail and answers "Ok". */
	static void longPressOk(final Activity activity, final int position) {
		final Gallery gallery = (Gallery) activity.findViewById(R.id.selected_gallery);
		// Calls the listener directly with no view, passing the position as both position and id.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Reads the code in a picture that holds it alone, as Utils draws it. */
	static String decodeQRCode(final Bitmap bitmap) throws Exception {
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// PURE_BARCODE tells the reader that the picture holds only the code, unrotated, which
		// matches how Utils.encodeAsQRCode draws it.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(),
				bitmap.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	static String decodeQRCode(final ImageView view) throws Exception {
		return decodeQRCode(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** Plays Facebook's login screen that the activity started: the person logs in with a name. */
	static void logIn(final Activity activity, final String name) {
		final ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("name", name));
	}

	static Intent startedActivity(final Activity activity) {
		// Each call removes the activity it returns, so successive calls see the started
		// activities in order.
		return shadowOf(activity).getNextStartedActivity();
	}
}
