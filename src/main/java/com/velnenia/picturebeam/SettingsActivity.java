/*
 * Hosts the settings screen, where each option runs on a tap: linking Dropbox, connecting
 * Facebook, inviting others, opening scan history, rating the app, sending feedback and opening
 * help. Both the TextViews and the enclosing row layouts lead to the same action methods; the rows
 * go through the activity's own onClick switch. Dropbox linking is split across calls:
 * dropboxConnect starts authentication, and onResume finishes it when the user returns and stores
 * the token pair in the "prefs" file. buildSession later reads that pair back. Results from the
 * Facebook login and the scanner both come back through onActivityResult.
 */
package com.velnenia.picturebeam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private PictureBeam pictureBeam;
	private TextView fbConnect, dbConnect, inviteSms, inviteMail, inviteScan, dbStatus;
	private TextView help, rate, feedback, history;
	private ImageView scan;
	/**
	 * Progress dialog created by facebookConnect and dismissed by its cancel listener, by
	 * onActivityResult, or by the /me callback.
	 */
	ProgressDialog mDialog;
	private Bitmap qr;
	private DropboxAPI<AndroidAuthSession> api;
	private Vibrator vibrator;
	/**
	 * Dropbox link flag, read once from prefs in onCreate; dropboxConnect uses it to choose
	 * between linking and unlinking.
	 */
	private boolean dropboxSession;
	private TextView fbUserName;
	private RelativeLayout rlFacebook, rlDropbox, rlScan, rlMail, rlSms,
	rlFeedback, rlRate, rlHistory, rlHelp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		pictureBeam = new PictureBeam();

		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// The "dropbox" flag defaults to false, so a fresh install shows "disconnected".
		dropboxSession = prefs.getBoolean("dropbox", false);

		// If an access token pair was stored earlier, the session starts already linked and needs
		// no new authentication.
		AndroidAuthSession session = buildSession(this);
		api = new DropboxAPI<AndroidAuthSession>(session);

		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		scan = this.findViewById(R.id.scan);

		fbConnect = this.findViewById(R.id.fb_login);
		dbConnect = this.findViewById(R.id.db_login);
		dbStatus = this.findViewById(R.id.db_connected);
		inviteScan = this.findViewById(R.id.invite_scan);
		inviteMail = this.findViewById(R.id.invite_mail);
		inviteSms = this.findViewById(R.id.invite_sms);
		rate = this.findViewById(R.id.rate);
		feedback = this.findViewById(R.id.feedback);
		help = this.findViewById(R.id.help);
		history = this.findViewById(R.id.history);

		rlFacebook = this.findViewById(R.id.rl_facebook);
		rlDropbox = this.findViewById(R.id.rl_dropbox);
		rlScan = this.findViewById(R.id.rl_invite_by_scan);
		rlMail = this.findViewById(R.id.rl_invite_mail);
		rlSms = this.findViewById(R.id.rl_invite_sms);
		rlFeedback = this.findViewById(R.id.rl_feedback);
		rlRate = this.findViewById(R.id.rl_rate);
		rlHistory = this.findViewById(R.id.rl_history);
		rlHelp = this.findViewById(R.id.rl_help);

		fbUserName  = this.findViewById(R.id.fb_connected);
		// retrieve and display the stored facebook user name
		fbUserName.setText(Utils.getFBUserName(getApplicationContext()));

		// Only the label changes here; the session itself comes from the stored keys.
		setLoggedIn(dropboxSession);

		scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ZbarScan.class);
				// Request code 5 is matched in onActivityResult to read the scan result.
				startActivityForResult(intent, 5);
			}
		});		

		history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				history();

			}
		});

		fbConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					facebookConnect();
				} catch (Exception e) {
					Log.d("REVA", "Exception during FB Connect "+e.getMessage());
				}

			}
		});

		// second text to kick-off the facebook connection
		fbUserName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					facebookConnect();
				} catch (Exception e) {
					Log.d("REVA", "Exception during FB Connect "+e.getMessage());
				}

			}
		});



		dbConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				dropboxConnect();

			}
		});

		dbStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vibrator.vibrate(50L);
			}
		});

		inviteScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inviteByScan();
			}
		});

		inviteMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inviteByMail();
			}
		});

		inviteSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inviteBySms();
			}
		});

		rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				rateTheApp();

			}
		});

		feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				feedback();

			}
		});

		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				help();

			}
		});

		// Rows dispatch through this activity's onClick, so tapping anywhere on a row does the
		// same thing as tapping its text.
		rlDropbox.setOnClickListener(this);
		rlScan.setOnClickListener(this);
		rlSms.setOnClickListener(this);
		rlMail.setOnClickListener(this);
		rlHistory.setOnClickListener(this);
		rlRate.setOnClickListener(this);
		rlFeedback.setOnClickListener(this);
		rlHelp.setOnClickListener(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// no active session exists until a Facebook connect has been started
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			// Forwarding the result lets the Facebook session complete its login and then invoke
			// the StatusCallback given in facebookConnect.
			activeSession.onActivityResult(this, requestCode,
					resultCode, data);
		}

		// result of the Facebook login activity
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			// mDialog is only set by facebookConnect, which opens this login flow.
			if (resultCode == RESULT_CANCELED) {
				mDialog.dismiss();
			} else if (resultCode == RESULT_OK) {
				mDialog.dismiss();
			}
		}

		if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				// The scanned text is handed to HistoryActivity under the "scanresult" key.
				String contents = data.getStringExtra("SCAN_RESULT");
				Intent i = new Intent(this, HistoryActivity.class);
				i.putExtra("scanresult", contents);
				startActivity(i);
				Log.v("Contents : ",contents);

			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled scan only shows a toast; nothing is started.
				Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs after the Dropbox authentication screen returns, and that is when
		// authenticationSuccessful reports true.
		AndroidAuthSession session = api.getSession();

		// The next part must be inserted in the onResume() method of the
		// activity from which session.startAuthentication() was called, so
		// that Dropbox authentication completes properly.
		if (session.authenticationSuccessful()) {
			try {
				// MANDATORY call to complete auth.
				// Sets the access token on the session
				session.finishAuthentication();

				// The pair is read only after finishAuthentication has put it on the session.
				TokenPair tokens = session.getAccessTokenPair();

				// persist the access token pair in the shared preferences
				storeKeys(tokens.key, tokens.secret);
			} catch (IllegalStateException e) {
				Toast.makeText(getApplicationContext(),
						"Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				Log.i("UploadDropbox", "Error authenticating", e);

			}
		}

	}

	/**
	 * Writes the pair under the same keys getKeys reads; commit writes synchronously, so the next
	 * buildSession sees them.
	 */
	private void storeKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("ACCESS_KEY", key);
		edit.putString("ACCESS_SECRET", secret);
		edit.commit();
	}


	/**
	 * Changes only the status text; it neither reads nor changes the session or prefs.
	 */
	private void setLoggedIn(boolean loggedIn) {
		if (loggedIn) {
			dbStatus.setText("connected");
		} else {
			dbStatus.setText("disconnected");
		}
	}

	// return {key,secret} if none return null
	private static String[] getKeys(Context context) {
		String[] ret = null;
		SharedPreferences prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		// A pair is returned only when both strings are stored; if one is missing, the session is
		// built without a token.
		if (key != null && secret != null) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}
		return ret;
	}

	/**
	 * Static and Context-based, so a session can be built without this activity; it returns a
	 * linked session when getKeys finds a pair, otherwise an unlinked one.
	 */
	static AndroidAuthSession buildSession(Context context) {
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session;

		String[] stored = getKeys(context);
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, Constants.ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, Constants.ACCESS_TYPE);
		}

		return session;
	}

	/**
	 * edit.clear removes every entry in "prefs", not just the two token strings, so the "dropbox"
	 * flag is gone as well and the next onCreate reads false.
	 */
	private void clearKeys() {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}


	@Override
	public void onClick(View view) {
		// Only the row layouts registered in onCreate reach this switch; any other id falls to the
		// default and is ignored.
		switch (view.getId()) {
		case R.id.rl_dropbox:
			dropboxConnect();
			break;
		case R.id.rl_history:
			history();
			break;
		case R.id.rl_invite_by_scan:
			inviteByScan();
			break;
		case R.id.rl_invite_mail:
			inviteByMail();
			break;
		case R.id.rl_invite_sms:
			inviteBySms();
			break;
		case R.id.rl_rate:
			rateTheApp();
			break;
		case R.id.rl_feedback:
			feedback();
			break;
		case R.id.rl_help:
			help();
			break;

		default:
			break;
		}
	}

	public void inviteBySms() {
		// Without SMS capability, no intent is started and only a toast is shown.
		if (PBGlobals.hasSMSCapability) {
			vibrator.vibrate(50L);

			// An "sms:" URI with no number opens the messaging app with just the body prefilled.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
			smsIntent.putExtra("sms_body", getResources().getString(R.string.join_me_on_picture_beam) + " " + Constants.INVITE_LINK);
			startActivity(smsIntent);
		} else
			Toast.makeText(getApplicationContext(), "Device does not support SMS", Toast.LENGTH_LONG).show();
	}

	public void inviteByMail() {
		vibrator.vibrate(50L);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.title));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.join_me_on_picture_beam) + " " + Constants.INVITE_LINK);
		// createChooser makes the user pick an app instead of the intent going straight to a
		// default handler.
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public void inviteByScan() {
		vibrator.vibrate(50L);
		Intent intent = new Intent(this,InviteByScan.class);
		startActivity(intent);
	}

	/**
	 * The dialog is shown first and is cancelable; it is then dismissed when the login activity
	 * returns or when the /me request yields a user.
	 */
	public void facebookConnect() throws Exception{
		mDialog = ProgressDialog.show(SettingsActivity.this, 
				"", 
				"Connecting to Facebook", 
				true, 
				true,
				new DialogInterface.OnCancelListener() {
			@Override
					public void onCancel(DialogInterface dialog) {
				mDialog.dismiss();
			}
		}); 
		try {
			Log.d("PictureBeam", "Opening Active Session of FB ");
			// Passing true allows the login UI, so the login activity may start and its result
			// comes back through onActivityResult.
			Session.openActiveSession(this, true, new Session.StatusCallback() {

				// callback when session changes state
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					Log.d("PictureBeam", "Inside call back function of FB ");

					// The callback can run on several state changes; the /me request is made only
					// once the session is open.
					if (session.isOpened()) {
						Log.d("PictureBeam", "Call back, session is opened");

						// make request to the /me API
						Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

							// callback after Graph API response with user object
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									TextView stat = findViewById(R.id.fb_connected);
									// setting the Facebook User Name to the layout for display
									stat.setText(user.getName());
									// persisting the selected name to the shared prefs
									Utils.persistFBUserName(user.getName(),getApplicationContext());
									mDialog.dismiss();
								}
							}

						}); 
					}
				}
			});
		} catch (Exception e) {
			Log.d("PictureBeam", "Facebook Connect Exception : "+e.getMessage());
		}
	}

	public void dropboxConnect() {
		vibrator.vibrate(50L);

		// When not linked, the label and the "dropbox" flag are set right away, while the token
		// pair is only stored in onResume after authentication succeeds.
		if (!dropboxSession) {
			api.getSession().startAuthentication(SettingsActivity.this);
			setLoggedIn(true);
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("dropbox", true);
			edit.commit();
		} else {
			// Unlinking also removes the stored pair through clearKeys, so buildSession later
			// creates an unlinked session.
			api.getSession().unlink();
			setLoggedIn(false);
			clearKeys();
		}
	}

	public void history() {
		vibrator.vibrate(50L);

		Intent i = new Intent(this, HistoryActivity.class);
		startActivity(i);
		// finish removes this screen from the back stack, so Back from history does not return
		// here.
		finish();
	}

	public void feedback() {
		vibrator.vibrate(50L);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// EXTRA_EMAIL takes a String array of recipients, even for a single address.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"}); 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Picture Beam Feedback");
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public void rateTheApp() {
		vibrator.vibrate(50L);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A market URI asks the store app to open the listing for the package id given.
		intent.setData(Uri.parse("market://details?id=com.reva.picturebeam"));
		startActivity(intent);
	}

	public void help() {
		vibrator.vibrate(50L);

		// ACTION_VIEW hands the URL to whatever app handles it; nothing is played inside this
		// activity.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=YXem_TFJCyc")));

		Log.i("Video", "Video Playing....");
	}
}
