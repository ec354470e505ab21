/*
 * Shows the invite link as a full-screen QR code for another phone to scan.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.WriterException;

/** Shows a QR code of the invite link that the SMS and mail invites send. */
public class InviteByScan extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ImageView image = new ImageView(this);
		try {
			image.setImageBitmap(Utils.encodeAsQRCode(Constants.INVITE_LINK));
		} catch (final WriterException e) {
			e.printStackTrace();
		}
		this.setContentView(image);
	}
}
