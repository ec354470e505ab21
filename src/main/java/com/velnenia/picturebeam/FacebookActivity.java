/*
 * Uploads one or more bitmaps to Facebook. onCreate gathers them from the static image the caller
 * handed over, or else decodes each path in the static imgPath list, and then opens the active
 * session. Opening may start a login screen, whose result reaches the session through
 * onActivityResult. When the session reports a state, call posts every gathered picture
 * asynchronously, shows the count or the failure, and finishes.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts to Facebook what its caller hands over: FacebookActivity.image, or else the pictures at
 * the paths in FacebookActivity.imgPath. It opens the session, posts, says how that went, and
 * finishes.
 */
public class FacebookActivity extends Activity implements Session.StatusCallback {

	public static Bitmap image;
	public static final List<String> imgPath = new ArrayList<String>();

	private final List<Bitmap> photos = new ArrayList<Bitmap>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handed image is taken once, so a later share from another screen posts its own.
		if (image != null) {
			this.photos.add(image);
			image = null;
		} else {
			for (final String path : imgPath) {
				// Each file is decoded sampled down towards 1024 x 768, so large photos are not
				// held at full size.
				this.photos.add(Utils.loadBitmapFromFile(path, 1024, 768));
			}
		}
		Session.openActiveSession(this, true, this);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	public void call(final Session session, final SessionState state, final Exception exception) {
		if (session.isOpened()) {
			for (final Bitmap photo : this.photos) {
				Request.newUploadPhotoRequest(session, photo, null).executeAsync();
			}
			Toast.makeText(this, "Posted " + this.photos.size() + " picture(s) to Facebook", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Not connected to Facebook", Toast.LENGTH_LONG).show();
		}
		this.finish();
	}
}
