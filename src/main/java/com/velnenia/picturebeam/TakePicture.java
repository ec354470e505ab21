/*
 * Captures photos with the camera and, for each one, runs a background task that scales, hashes,
 * saves and registers it with a server, then shows a QR code and the sharing buttons. The first
 * photo creates an id (idar) and its QR code, and every later photo registers under that same id.
 * Three parallel lists, imageList, drawables and digests, grow by one entry per uploaded photo and
 * shrink together when a photo is removed. onActivityResult routes camera results (REQUEST_PHOTO)
 * and scanner results (request code 0). A long click on a thumbnail removes that photo, and
 * Register then sends the shorter digest list again.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Activity to take the picture for uploading
 */
public class TakePicture extends Activity implements AdapterView.OnItemLongClickListener {

	// Main elements
	private PictureBeam pictureBeam;
	/**
	 * image shows the QR code of the current id once the first photo has been handled.
	 */
	private ImageView image, sendIcon, mail, sms, share, scan, settings, add;
	private ProgressBar progress;
	private Gallery gallery;

	/**
	 * Holds the camera output file URI between starting the camera and reading the result;
	 * handleSmallCameraPhoto reads the photo from here, not from the returned intent. Being
	 * static, it keeps its value if this activity instance is recreated in the same process.
	 */
	private static Uri sUriPhoto;

	// Useful attributes
	private Bitmap qrCode;
	/**
	 * Hex MD5 of the compressed JPEG bytes; after saving, a size suffix is appended to form the
	 * upload name.
	 */
	private StringBuffer fileDigest;
	/**
	 * URL returned by the last doRegister call, used as the SMS body; null when registering
	 * failed.
	 */
	private String urlStr;
	/**
	 * Empty until the first photo is handled, then fixed, so that all photos of this activity
	 * register under one id.
	 */
	private String idar;
	private Vibrator vibrator;

	// Request code of the camera capture
	private static final int REQUEST_PHOTO = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.takepicture);

		this.vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Read by UploadImageTask.onPostExecute to show or hide the SMS button.
		PBGlobals.hasSMSCapability = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		// An empty idar makes handleSmallCameraPhoto create a new id and QR code on the first
		// photo.
		this.idar = "";

		// Get Elements from the layout
		this.image = this.findViewById(R.id.image);
		this.progress = this.findViewById(R.id.progress);
		this.pictureBeam = new PictureBeam();
		this.drawables = new ArrayList<Bitmap>();
		this.digests = new ArrayList<String>();

		this.imageList = new ArrayList<String>();

		this.sendIcon = this.findViewById(R.id.sendasatt);
		this.mail = this.findViewById(R.id.mail);
		this.sms = this.findViewById(R.id.msg);
		this.share = this.findViewById(R.id.share);
		this.scan = this.findViewById(R.id.scan);
		this.settings = this.findViewById(R.id.settings);
		this.gallery = this.findViewById(R.id.selected_gallery);
		this.add = this.findViewById(R.id.add);
		// Init visibility
		this.gallery.setVisibility(View.INVISIBLE);
		this.sendIcon.setVisibility(View.INVISIBLE);
		this.mail.setVisibility(View.INVISIBLE);
		this.sms.setVisibility(View.INVISIBLE);
		this.share.setVisibility(View.INVISIBLE);

		// Add listeners
		this.settings.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				TakePicture.this.vibrator.vibrate(50); // vibrate
				// Open Settings Activity
				final Intent i = new Intent(TakePicture.this, SettingsActivity.class);
				TakePicture.this.startActivity(i);
			}
		});

		// Open Scan activity
		this.scan.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				final Intent intent = new Intent(TakePicture.this.getApplicationContext(), ZbarScan.class);
				// Request code 0 sends the scanner result to the second branch of
				// onActivityResult.
				TakePicture.this.startActivityForResult(intent, 0);

			}
		});

		this.mail.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				TakePicture.this.vibrator.vibrate(50); // vibrate
				// Open mail client

				final Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				// Attaches every saved path in imageList as a file URI.
				mailIntent.setType("plain/text");

				final ArrayList<Uri> uris = new ArrayList<Uri>();

				for (final String file : TakePicture.this.imageList) {

					final File fileIn = new File(file);
					final Uri u = Uri.fromFile(fileIn);
					uris.add(u);
				}
				mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				TakePicture.this.startActivity(mailIntent);
			}
		});

		this.sms.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				TakePicture.this.vibrator.vibrate(50); // vibrate
				// Open SMS client
				final Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", TakePicture.this.urlStr);
				TakePicture.this.startActivity(smsIntent);
			}
		});

		this.share.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				TakePicture.this.vibrator.vibrate(50); // vibrate
				// Open Facebook client

				FacebookActivity.imgPath.clear();

				for (final String file : TakePicture.this.imageList) {

					FacebookActivity.imgPath.add(file);
				}

				final Intent i = new Intent(TakePicture.this, FacebookActivity.class);
				TakePicture.this.startActivity(i);

			}
		});

		this.add.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View arg0) {

				final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				final File photo = new File(Environment.getExternalStorageDirectory(), "Pic" + String.valueOf(System.currentTimeMillis())
						+ ".jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				// The URI must be stored before the camera starts, because onActivityResult reads
				// the photo from sUriPhoto.
				TakePicture.sUriPhoto = Uri.fromFile(photo);

				TakePicture.this.startActivityForResult(intent, REQUEST_PHOTO);
			}
		});

		this.gallery.setOnItemLongClickListener(this);

		final Intent thisIntent = this.getIntent();
		// A launch with the home category and ACTION_MAIN opens the camera at once. After the
		// category is removed and the action is changed, the same intent no longer passes this
		// test.
		if (thisIntent.hasCategory(Intent.CATEGORY_HOME) && thisIntent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
			// Application is launched from the device's home screen (ACTION_MAIN)
			thisIntent.removeCategory(Intent.CATEGORY_HOME);
			thisIntent.setAction(Intent.ACTION_PICK);
			this.takePicture(REQUEST_PHOTO);

		} else {

			final String action = thisIntent.getAction();
			// Application is launched some other way
			Logger.getLogger("PB").warning("Action=".concat(action));
		}

	}

	/**
	 * Display the new layout, with the QRcode at the right orientation
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		super.onResume();

		// qrCode is null until the first photo has been handled, so there is nothing to redraw
		// before then.
		if (this.qrCode != null) {
			this.image.setImageBitmap(this.qrCode);
		}

	}

	private void takePicture(final int actionCode) {
		final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		final File photo = new File(Environment.getExternalStorageDirectory(), "XsyncPic" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		TakePicture.sUriPhoto = Uri.fromFile(photo);
		this.startActivityForResult(intent, REQUEST_PHOTO);
	}

	/**
	 * Load the captured photo as a bitmap and send it to the server.
	 * 
	 * @param intent
	 *            Intent returned by the camera (unused, the photo is read from sUriPhoto)
	 */
	private void handleSmallCameraPhoto(final Intent intent) {
		Bitmap bitmap = null;
		final Uri selectedImage = TakePicture.sUriPhoto;
		// Sends a change notification for the photo URI before the bitmap is read from it.
		this.getContentResolver().notifyChange(selectedImage, null);
		final ContentResolver cr = this.getContentResolver();

		try {
			bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);

			// Generate new uid
			if (this.idar == null || this.idar.length() == 0) {
				this.idar = UploadUtils.generateUID();
				final String scanUrl = UploadUtils.getUrlFromIdar(this.idar);

				try {
					this.qrCode = Utils.encodeAsQRCode(scanUrl);
				} catch (final WriterException e) {
					e.printStackTrace();
				}

				this.image.setImageBitmap(this.qrCode);
				this.image.setVisibility(View.VISIBLE);
			}

			// Scaling, hashing, saving and network calls all run in UploadImageTask, off the UI
			// thread.
			final UploadImageTask task = new UploadImageTask();
			task.execute(bitmap);

		} catch (final Exception e) {
			Log.e("Camera", e.toString());
			Toast.makeText(this.getApplicationContext(), "Picture is not loaded", Toast.LENGTH_SHORT).show();
		}
	}

	private List<Bitmap> drawables;
	private ArrayList<String> imageList;
	private String imagePath;
	private List<String> digests;
	private String digest;
	private GalleryAdapter adapter;

	// Progress bar increments, one per publishProgress call
	private int[] step = { 10, 15, 25, 50 };
	/**
	 * Position in step for the next progress call; each task resets it to 0. The four steps sum to
	 * 100.
	 */
	private int index = 0;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (requestCode == REQUEST_PHOTO) {
			// Cancelling the camera closes this activity, unless earlier photos were already
			// added.
			if (resultCode == RESULT_OK) {

				// Upload or save start

				if (!this.isNetworkAvailable()) {
					this.showErrorDialog();
				} else {
					// Upload handling
					this.handleSmallCameraPhoto(data);
				}

			} else {
				Toast.makeText(this.getApplicationContext(), "Picture is not taken", Toast.LENGTH_SHORT).show();
				if (this.imageList.isEmpty()) {
					this.finish();
				}
			}
		}
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// The scanner returns its text in "SCAN_RESULT", and it is passed to
				// HistoryActivity as "scanresult".
				final String contents = data.getStringExtra("SCAN_RESULT");
				final Intent i = new Intent(this, HistoryActivity.class);
				i.putExtra("scanresult", contents);
				this.startActivity(i);
				Log.v("Contents : ", contents);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Check network availability
	 */
	private boolean isNetworkAvailable() {

		final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true whenever an active network entry exists; its connected state is not
		// checked.
		return activeNetworkInfo != null;
	}

	/***
	 * Error Dialog.
	 */
	public void showErrorDialog() {

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("No Network Available")
				.setMessage("Please connect to a network before using").setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {
						TakePicture.this.finish();
					}
				}).show();
	}

	/**
	 * Scales, hashes, saves and registers one photo off the UI thread. It publishes progress four
	 * times, once after each stage, and answers whether the photo was registered and uploaded.
	 */
	private class UploadImageTask extends AsyncTask<Bitmap, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			// Resets the shared progress state and the joined digest before each photo, so the
			// join below starts from an empty string.
			TakePicture.this.index = 0;
			TakePicture.this.digest = "";
			TakePicture.this.progress.setProgress(0);
		}

		@Override
		protected Boolean doInBackground(final Bitmap... params) {

			try {
				final UploadImage upload = new UploadImage();

				this.publishProgress();

				// Scale the photo
				final Bitmap bitmap = ImageUtil.scaleBitmap(params[0], 800, 800);

				final ByteArrayOutputStream bao = new ByteArrayOutputStream();

				// The hash and the saved file both use these quality-100 JPEG bytes of the scaled
				// bitmap, not the original camera file.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);

				final byte[] ba = bao.toByteArray();

				// Compute the MD5 hashList
				final MessageDigest md = MessageDigest.getInstance("MD5");

				md.update(ba);

				final byte[] messageDigest = md.digest();

				TakePicture.this.fileDigest = new StringBuffer();

				for (int j = 0; j < messageDigest.length; j++) {
					// Masking with 0xFF turns each signed byte into 0..255 before it is converted
					// to hex.
					TakePicture.this.fileDigest.append(Integer.toHexString(0xFF & messageDigest[j]));
				}

				// The file name is the hex digest plus ".jpeg", so identical scaled images get the
				// same name.
				TakePicture.this.imagePath = TakePicture.this.pictureBeam.saveToSD(bitmap,
						TakePicture.this.fileDigest.toString() + ".jpeg").getPath();

				// imageList, drawables and digests are appended in the same run, so one index
				// refers to the same photo in all three and in the gallery.
				TakePicture.this.imageList.add(TakePicture.this.imagePath);
				TakePicture.this.drawables.add(ThumbnailUtils.extractThumbnail(bitmap, 96, 96));
				// Adds "z", the byte count in hex and ".jpeg"; for example, 123456 bytes give
				// "<md5>z1e240.jpeg". The saved file keeps only "<md5>.jpeg".
				TakePicture.this.fileDigest.append("z" + Integer.toHexString(ba.length) + ".jpeg");
				this.publishProgress();

				Log.v("MD5", TakePicture.this.fileDigest.toString());
				Log.v("ImagePath", TakePicture.this.imagePath);

				TakePicture.this.digests.add(TakePicture.this.fileDigest.toString());

				// Joins all digests with commas, for example ["a","b","c"] into "a,b,c". The list
				// is never empty here because an entry was just added.
				for (int i = 0; i < TakePicture.this.digests.size() - 1; ++i) {

					TakePicture.this.digest += TakePicture.this.digests.get(i) + ",";
				}

				TakePicture.this.digest += TakePicture.this.digests.get(TakePicture.this.digests.size() - 1);

				// The returned URL becomes the SMS body. It is null when registering failed.
				TakePicture.this.urlStr = upload.doRegister(TakePicture.this.digest, TakePicture.this.idar);
				this.publishProgress();
				// The result of doUpload is not checked; the return value depends only on whether
				// registering produced a URL.
				upload.doUpload(TakePicture.this.imagePath, TakePicture.this.fileDigest.toString());
				this.publishProgress();
				return TakePicture.this.urlStr != null;

			} catch (final Exception e) {
				e.printStackTrace();
				Log.d("ChooseExisting", "Error while converting to QRCode");
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean uploaded) {

			// The gallery adapter is rebuilt on both outcomes, so a thumbnail added before a later
			// failure still shows.
			TakePicture.this.adapter = new GalleryAdapter(TakePicture.this, TakePicture.this.drawables);
			TakePicture.this.gallery.setAdapter(TakePicture.this.adapter);
			// On failure, the buttons keep whatever visibility they had before.
			if (!uploaded) {
				Toast.makeText(TakePicture.this, "Picture is not uploaded", Toast.LENGTH_LONG).show();
				return;
			}

			TakePicture.this.sendIcon.setVisibility(View.VISIBLE);
			TakePicture.this.gallery.setVisibility(View.VISIBLE);
			TakePicture.this.mail.setVisibility(View.VISIBLE);

			if (PBGlobals.hasSMSCapability) {

				TakePicture.this.sms.setVisibility(View.VISIBLE);
			} else {
				TakePicture.this.sms.setVisibility(View.GONE);
			}

			TakePicture.this.share.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(final Void... values) {
			// Each publishProgress call advances the bar by the next entry of step.
			TakePicture.this.progress.incrementProgressBy(TakePicture.this.step[TakePicture.this.index]);
			TakePicture.this.index++;
		}

	}

	/**
	 * Removal always leaves at least one image. digests, drawables and imageList are removed at
	 * the same position to keep them parallel.
	 */
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The dialog only schedules the removal; this method returns false before the user
		// answers.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Are you sure?")
				.setMessage("Do you really want to remove the image?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {
						// position comes from the long click and indexes all three parallel lists.
						if (TakePicture.this.digests.size() != 1 && TakePicture.this.drawables.size() != 1) {

							TakePicture.this.digests.remove(position);
							TakePicture.this.drawables.remove(position);
							TakePicture.this.imageList.remove(position);

							TakePicture.this.adapter = new GalleryAdapter(TakePicture.this, TakePicture.this.drawables);
							TakePicture.this.gallery.setAdapter(TakePicture.this.adapter);

							// Registers the shorter digest list again under the same idar.
							final Register reg = new Register();
							reg.execute();
						} else {
							Toast.makeText(TakePicture.this, "Sorry Action not possible!", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {

					}
				}).show();

		return false;
	}

	/**
	 * Sends the current digest list to the server again and replaces urlStr with the result.
	 */
	private class Register extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			TakePicture.this.digest = "";
			TakePicture.this.index = 0;
			TakePicture.this.progress.setProgress(0);
		}

		@Override
		protected Void doInBackground(final Void... params) {

			this.publishProgress();
			final UploadImage up = new UploadImage();

			// Same comma join as in UploadImageTask, rebuilt from the list after the removal.
			for (int i = 0; i < TakePicture.this.digests.size() - 1; ++i) {

				TakePicture.this.digest += TakePicture.this.digests.get(i) + ",";
			}

			TakePicture.this.digest += TakePicture.this.digests.get(TakePicture.this.digests.size() - 1);
			this.publishProgress();

			// A null result is reported by the toast in onPostExecute.
			TakePicture.this.urlStr = up.doRegister(TakePicture.this.digest, TakePicture.this.idar);

			this.publishProgress();
			return null;
		}

		@Override
		protected void onProgressUpdate(final Void... values) {

			TakePicture.this.progress.incrementProgressBy(TakePicture.this.step[TakePicture.this.index]);
			TakePicture.this.index++;
		}

		@Override
		protected void onPostExecute(final Void result) {

			this.publishProgress();
			if (TakePicture.this.urlStr == null) {
				Toast.makeText(TakePicture.this, "Beam is not registered", Toast.LENGTH_LONG).show();
			}
		}
	}
}
