/*
 * Shows a passed-in picture, then in a background task recompresses each selected image, names it
 * by an MD5 hex string, registers the comma-joined names under one generated id and uploads every
 * file, revealing the sharing buttons on success. The lists digests, imagePaths and drawables grow
 * together across batches and are indexed by the same gallery position. idar and qrCode are
 * created once, on the first batch, and reused by every later registration. Adding images through
 * request 2 runs another upload batch over the whole lists, while removing one runs Register to
 * re-register what remains.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FinalImage extends Activity implements OnItemLongClickListener {

    private PictureBeam pictureBeam;
    /**
     * Read in onCreate as the first image in the view; nothing in this class assigns it.
     */
    public static Drawable photo; // the picture shown until the QR code is ready
    private ImageView scan, settings, image, mail, sms, sendIcon, add, share;
    /**
     * Entry i of digests and imagePaths describes the same image, and drawables holds its
     * thumbnail at the same index; these lists are never cleared, so each batch adds to the
     * previous ones.
     */
    private List<String> digests, imagePaths; // the digests of the images
    /**
     * step is the amount each progress update adds to the bar.
     */
    private int step, index = 0; // step used for the progressbar
    private String digest, imagePath; // the final digest
    private List<Bitmap> drawables; // thumbnails of the drawables
    private ProgressBar progress;
    private StringBuffer fileDigest;
    /**
     * Reused for every image and reset before each compress call.
     */
    private ByteArrayOutputStream bao;
    private Bitmap qrCode;
    private Vibrator vibrator;
    private Gallery gallery;
    private String urlStr;
    private GalleryAdapter adapter;
    /**
     * Stays empty until the first onPreExecute; from then on the same value is sent with every
     * registration.
     */
    private String idar = "";
    /**
     * Replaced by the array returned from request 2, so each batch reads only the newly chosen
     * paths.
     */
    private String paths[];

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// showErrorDialog only shows a dialog, so onCreate carries on; the activity closes when Ok is
	// pressed.
	if (!isNetworkAvailable())
	{
	    showErrorDialog();
	}
	setContentView(R.layout.takepicture);

	Bundle pathBundle = getIntent().getExtras();
	// Requires extras carrying a "paths" array; doInBackground divides 100 by its length.
	paths = pathBundle.getStringArray("paths");
	
	image = findViewById(R.id.image);
	image.setImageDrawable(photo);

	progress = findViewById(R.id.progress);

	scan = findViewById(R.id.scan);
	settings = findViewById(R.id.settings);
	vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

	pictureBeam = new PictureBeam();
	drawables = new ArrayList<Bitmap>();
	bao = new ByteArrayOutputStream();
	imagePaths = new ArrayList<String>();
	digests = new ArrayList<String>();
	sendIcon = findViewById(R.id.sendasatt);
	mail = findViewById(R.id.mail);
	sms = findViewById(R.id.msg);
	share = findViewById(R.id.share);

	gallery = findViewById(R.id.selected_gallery);
	add = findViewById(R.id.add);

	settings.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		vibrator.vibrate(50);
		Intent i = new Intent(FinalImage.this, SettingsActivity.class);
		startActivity(i);
	    }
	});

	scan.setOnClickListener(new OnClickListener() {

	    public void onClick(View v) {
		vibrator.vibrate(50);
		Intent intent = new Intent(getApplicationContext(),
			ZbarScan.class);
		// Request code 0 marks a scan, whose result onActivityResult forwards to HistoryActivity.
		startActivityForResult(intent, 0);
	    }
	});

	mail.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		vibrator.vibrate(50);
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("plain/text");
		mailIntent.putExtra(Intent.EXTRA_STREAM,
			pictureBeam.saveQRCodeToSD(qrCode));
		startActivity(mailIntent);
	    }
	});

	sms.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		vibrator.vibrate(50);
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		// urlStr is null until doRegister has returned a value.
		smsIntent.putExtra("sms_body", urlStr);
		startActivity(smsIntent);
	    }
	});

	share.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		vibrator.vibrate(50);
		// The bitmap is handed over through a static field instead of the intent.
		FacebookActivity.image = qrCode;
		Intent i = new Intent(FinalImage.this,
			FacebookActivity.class);
		startActivity(i);
	    }
	});

	add.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		vibrator.vibrate(50);
		Intent i = new Intent(FinalImage.this, UploadDropbox.class);
		// Request code 2 returns a new "paths" array that onActivityResult uploads as a further
		// batch.
		startActivityForResult(i, 2);
	    }
	});
	gallery.setOnItemLongClickListener(this);

	UploadImagesTask task = new UploadImagesTask();
	task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// The scanned text from SCAN_RESULT is passed on to HistoryActivity under "scanresult".
	if (requestCode == 0) {
	    if (resultCode == RESULT_OK) {
		String contents = intent.getStringExtra("SCAN_RESULT");
		Intent i = new Intent(FinalImage.this, HistoryActivity.class);
		i.putExtra("scanresult", contents);
		startActivity(i);
		Log.v("Contents : ", contents);
	    } else if (resultCode == RESULT_CANCELED) {
		Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG)
			.show();
	    }
	}

	// Without a network the dialog ends the activity; otherwise the new paths are uploaded.
	if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
	    if (!isNetworkAvailable())
	    {
		showErrorDialog();
	    }
	    else
	    {
		// Only paths is replaced; the lists keep earlier images, so the next registration lists
		// old and new digests together.
		paths = intent.getStringArrayExtra("paths");
		Log.v("Paths Lenght",""+paths.length);

		UploadImagesTask task = new UploadImagesTask();
		task.execute();
	    }
	}
    }
    
    private boolean isNetworkAvailable() {
	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetworkInfo = connectivityManager
		.getActiveNetworkInfo();
	// True as soon as any active network is reported, whatever its connection state.
	return activeNetworkInfo != null;
    }
    
    public void showErrorDialog()
    {
	new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("No Network Available")
        .setMessage("Please connect to a network before using")
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		finish();
	    }
	}).show();
    }
    
    /**
     * Calculates the needed sample size and returns it to the BitmapOption
     * object before the decoding
     * 
     * @param options
     *            The BitmapOption object
     * @param reqWidth
     *            the needed width of the picture
     * @param reqHeight
     *            the needed height of the picture
     * @return the sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
	    int reqWidth, int reqHeight) {
	// Raw height and width of image
	final int height = options.outHeight;
	final int width = options.outWidth;
	int inSampleSize = 1;

	// Example with 4000x3000 and 1024x768: both ratios round to 4, giving 4. With 2000x1000 the
	// ratios are 1 for height and 2 for width; the smaller, 1, is kept, so neither side drops
	// below its requested size.
	if (height > reqHeight || width > reqWidth) {

	    // Calculate ratios of height and width to requested height and width
	    final int heightRatio = Math.round((float) height
		    / reqHeight);
	    final int widthRatio = Math.round((float) width / reqWidth);

	    // Choose the smallest ratio as inSampleSize value
	    inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	}

	return inSampleSize;
    }

    private class UploadImagesTask extends AsyncTask<String, Void, Boolean> {

	protected void onPreExecute() {
	    // Reset because doInBackground builds digest by appending to it.
	    digest = "";
	    progress.setProgress(0);
	    // Made before every batch, but only while idar is empty. Later batches reuse the same
	    // idar for doRegister and keep the same QR code.
	    if (idar == null || idar.length() == 0) {
		// generate a unique id that will be used for the whole
		// process
		idar = UploadUtils.generateUID();
		// get the url from the id
		String scanUrl = UploadUtils.getUrlFromIdar(idar);

		try {
		    // convert the url to qr code
		    qrCode = Utils.encodeAsQRCode(scanUrl);
		} catch (WriterException e) {
		    // On failure qrCode keeps its previous value, which is null on the first batch.
		    e.printStackTrace();
		}
		image.setImageBitmap(qrCode);
	    }
	}

	@Override
	protected Boolean doInBackground(String... params) {
	    try {

		// new instance of UploadImage - handles the upload part
		UploadImage upload = new UploadImage();
		// step for the progress bar
		step = 100 / paths.length;
		
		for (int i = 0; i < paths.length; i++) {
		    // the bitmap from SDCard
		    Bitmap bitmap = Utils.loadBitmapFromFile(paths[i], 1024, 768);

		    // Get Image Digest
		    bao.reset();
		    // The hash covers the recompressed JPEG bytes at quality 90, not the original file.
		    bitmap.compress(CompressFormat.JPEG, 90, bao);
		    byte[] ba = bao.toByteArray();
		    try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(ba);

			byte[] messageDigest = md.digest();

			fileDigest = new StringBuffer();

			// put all the bytes in the sting buffer
			for (int j = 0; j < messageDigest.length; j++) {
			    // Each byte is written in hex without zero padding, so 0x0a becomes "a" and the
			    // string can be shorter than 32 characters.
			    fileDigest
				    .append(Integer.toHexString(0xFF & messageDigest[j]));
			}

			// save the new bitmap (after being compressed)
			imagePaths.add(pictureBeam.saveToSD(bitmap,
				fileDigest.toString() + ".jpeg").getPath());

			// append the size to the digest
			fileDigest.append("z" + Integer.toHexString(ba.length)
				+ ".jpeg");
			// The saved file is named by the bare hex string, but the registered entry adds "z",
			// the JPEG size in hex and ".jpeg"; 250000 bytes gives "z3d090.jpeg".
			digests.add(fileDigest.toString());
			// save the thumbnail in the list
			drawables.add(ThumbnailUtils.extractThumbnail(bitmap, 96, 96));
			Log.v("MD5", fileDigest.toString());
			Log.v("ImagePath", imagePaths.get(imagePaths.size() - 1));
			// The next iteration's reset clears the buffer.
			bao.flush();
		    } catch (NoSuchAlgorithmException e) {
			// An image that fails here is logged and the loop goes on to the next path.
			e.printStackTrace();
		    } catch (IOException e) {
			e.printStackTrace();
		    }

		}

		// join the digests into a comma separated list
		for (int i = 0; i < digests.size() - 1; i++) {
		    digest += digests.get(i) + ",";
		}
		// If no digest was added, get(-1) throws and the outer catch turns it into false.
		digest += digests.get(digests.size() - 1);

		// register the digests and save the returned url
		urlStr = upload.doRegister(digest, idar);

		// upload the images
		for (int i = 0; i < imagePaths.size(); i++) {
		    Log.d("ImageDigest", imagePaths.get(i) + "****"
			    + digests.get(i));
		    // Uploads every entry in imagePaths, including those from earlier batches, each paired
		    // by index with its digest; the bar stops at its maximum if the updates exceed it.
		    upload.doUpload(imagePaths.get(i), digests.get(i));
		    // advance the progress bar
		    publishProgress();
		}
		// urlStr is null when registering failed
		return urlStr != null;

	    } catch (Exception e) {
		// Any exception, including one from doRegister or doUpload, makes the task report false.
		e.printStackTrace();
		Log.d("ChooseExisting", "Error while converting to QRCode");
	    }
	    return false;
	}

	@Override
	protected void onPostExecute(Boolean uploaded) {
	    // The QR code and rebuilt gallery are shown even when the upload failed.
	    image.setImageBitmap(qrCode);
	    adapter = new GalleryAdapter(FinalImage.this, drawables);
	    gallery.setAdapter(adapter);
	    if (!uploaded) {
		Toast.makeText(FinalImage.this, "Picture is not uploaded",
			Toast.LENGTH_LONG).show();
		// On failure the sharing buttons keep their current visibility and the bar keeps its
		// value.
		return;
	    }
	    gallery.setVisibility(View.VISIBLE);
	    sendIcon.setVisibility(View.VISIBLE);
	    mail.setVisibility(View.VISIBLE);
	    sms.setVisibility(View.VISIBLE);
	    share.setVisibility(View.VISIBLE);
	    progress.setProgress(100);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	    progress.incrementProgressBy(step);
	}
    }

    /**
     * Re-registers the digests that remain after a removal, without uploading; four
     * publishProgress calls at 25 each add up to 100.
     */
    private class Register extends AsyncTask<Void, Void, Void> {
	@Override
	protected void onPreExecute() {
	    digest = "";
	    step = 25;
	    progress.setProgress(0);
	}

	@Override
	protected Void doInBackground(Void... params) {
	    publishProgress();
	    UploadImage up = new UploadImage();

	    for (int i = 0; i < digests.size() - 1; i++) {
		digest += digests.get(i) + ",";
	    }
	    digest += digests.get(digests.size() - 1);
	    publishProgress();
	    // Reuses the existing idar, so qrCode is not regenerated.
	    urlStr = up.doRegister(digest, idar);
	    publishProgress();

	    return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	    progress.incrementProgressBy(step);
	}

	protected void onPostExecute(Void res) {
	    image.setImageBitmap(qrCode);

	    publishProgress();
	    // A null urlStr means doRegister returned no value.
	    if (urlStr == null) {
		Toast.makeText(FinalImage.this, "Beam is not registered",
			Toast.LENGTH_LONG).show();
	    }
	}
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
	    final int position, long id) {

	new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Are you sure?")
		.setMessage("Do you really want to remove the image?")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// Refuses when only one image is left, so digests never becomes empty for the join in
			// Register.
			if (digests.size() != 1 && drawables.size() != 1) {
			    // The gallery position indexes digests, drawables and imagePaths together.
			    digests.remove(position);
			    drawables.remove(position);
			    imagePaths.remove(position);
			    adapter = new GalleryAdapter(FinalImage.this,
				    drawables);
			    gallery.setAdapter(adapter);
			    Register reg = new Register();
			    reg.execute();
			} else {
			    Toast.makeText(FinalImage.this,
				    "Sorry Action not possible!",
				    Toast.LENGTH_SHORT).show();
			}
		    }
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    }
	}).show();

	// Returning false leaves the long click unconsumed.
	return false;
    }
}
