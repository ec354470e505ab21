/*
 * Shows one history record, found through the "id" extra, as a QR code of its stored identifier,
 * and lets the user send it by SMS, through the Facebook screen, or as an email attachment.
 * onCreate fills idar and imgPath, and the send methods read them later.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;

import java.io.File;
import java.util.ArrayList;

public class ShareFromHistory extends Activity {
	
	/**
	 * If the lookup throws, these keep their defaults: null and an empty path.
	 */
	String idar = null;
	String imgPath ="";
	Bitmap bm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_history);
		
		// -1 is the default when no id is passed, so the lookup and the QR image are skipped.
		int id           = getIntent().getIntExtra("id", -1);
		
		ImageView img = findViewById(R.id.image);
		
		if (!PBGlobals.hasSMSCapability)
			findViewById(R.id.sms).setVisibility(View.GONE);
		
		if (id > -1) {
			
			DatabaseHandler dbHelper = new DatabaseHandler(this);
			
			try {
				imgPath = dbHelper.getImagePath(id);
				
				idar = dbHelper.getIdarFromId(id);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	

			try {
				// Runs even when the lookup failed, in which case idar is still null.
				bm = Utils.encodeAsQRCode(idar);
			} catch (WriterException e) {
				e.printStackTrace();
			}

			img.setImageBitmap(bm);
		}
	}
	
	/**
	 * Sends the identifier text itself rather than the image; the View parameter matches the
	 * click-handler signature.
	 */
	public void sendSMS(View v) {
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", idar);
		startActivity(smsIntent);
	}
	
	public void sendFB(View v) {
		// FacebookActivity reads a static list, so it is cleared first to leave exactly this one
		// path.
		FacebookActivity.imgPath.clear();
		FacebookActivity.imgPath.add(imgPath);
		Intent i = new Intent(this, FacebookActivity.class);
        startActivity(i);
	}
	
	public void sendEmail(View v) {
		// SEND_MULTIPLE with a one-element list attaches the image file named by imgPath as a file
		// Uri.
		Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		mailIntent.setType("plain/text"); 
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File fileIn = new File(imgPath);
		Uri u = Uri.fromFile(fileIn);
		uris.add(u);

		mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startActivity(mailIntent);   
	}
	
	public void doClose(View v) {
		finish();
	}
}
