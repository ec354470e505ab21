/*
 * Checks the settings screen. Dropbox linking goes through the stub session, and its key is kept
 * in the "prefs" preferences file, so a new activity sees it. Facebook sign-in goes through the
 * stub LoginActivity, and a cancel leaves no name. Each invite, rate, feedback, help and history
 * row must start the same intent as its text. A scan result must be passed on under the
 * "scanresult" extra that HistoryActivity reads.
 */
package com.velnenia.picturebeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends BeamTestBase {

	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void dropboxLinksAndUnlinks() {
		final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		final SettingsActivity settings = controller.get();
		assertEquals("disconnected", text(settings, R.id.db_connected));
		settings.findViewById(R.id.db_login).performClick();
		// The stub Dropbox session counts as authenticated as soon as sign-in starts, so pausing
		// and resuming alone is enough to reach the connected state.
		controller.pause().resume(); // back from Dropbox's sign-in
		assertEquals("connected", text(settings, R.id.db_connected));
		// Mode 0 is Context.MODE_PRIVATE.
		final SharedPreferences prefs = settings.getSharedPreferences("prefs", 0);
		assertNotNull(prefs.getString("ACCESS_KEY", null));
		// buildSession must rebuild a linked session from the stored key alone, with no sign-in in
		// this instance.
		assertTrue(SettingsActivity.buildSession(settings).isLinked());

		// A second instance must read the stored key at create and show connected with no sign-in.
		final SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("connected", text(again, R.id.db_connected));
		// When the account is linked, a tap on the row must unlink it and remove ACCESS_KEY from
		// the shared preferences.
		again.findViewById(R.id.rl_dropbox).performClick();
		assertEquals("disconnected", text(again, R.id.db_connected));
		assertNull(prefs.getString("ACCESS_KEY", null));
	}

	@Test
	public void facebookConnectShowsAndKeepsTheName() {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.fb_connected).performClick();
		// A cancel with no data makes the Facebook stub fail the login, so no name is set and the
		// progress dialog must be dismissed.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", text(settings, R.id.fb_connected));

		settings.findViewById(R.id.fb_login).performClick();
		logIn(settings, "Ann Beam");
		assertEquals("Ann Beam", text(settings, R.id.fb_connected));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		final SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Ann Beam", text(again, R.id.fb_connected));
	}

	@Test
	public void invitesScanAndLinksStartFromTextAndRow() throws Exception {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The flag is static, so it is set back to true before the row click, which needs SMS
		// support.
		PBGlobals.hasSMSCapability = false;
		settings.findViewById(R.id.invite_sms).performClick();
		assertEquals("Device does not support SMS", ShadowToast.getTextOfLatestToast());
		PBGlobals.hasSMSCapability = true;
		settings.findViewById(R.id.rl_invite_sms).performClick();
		assertTrue(startedActivity(settings).getStringExtra("sms_body").endsWith(Constants.INVITE_LINK));

		settings.findViewById(R.id.invite_scan).performClick();
		final Intent invite = startedActivity(settings);
		// InviteByScan is built from the intent that the invite_scan click started, and must draw
		// the invite link as the first child of its content view.
		final InviteByScan code = Robolectric.buildActivity(InviteByScan.class, invite).setup().get();
		final ViewGroup content = (ViewGroup) code.findViewById(android.R.id.content);
		assertEquals(Constants.INVITE_LINK, decodeQRCode((ImageView) content.getChildAt(0)));

		// Each pair is the text view's id, then its row's id.
		final int[][] textAndRow = { { R.id.invite_mail, R.id.rl_invite_mail }, { R.id.invite_scan, R.id.rl_invite_by_scan },
				{ R.id.rate, R.id.rl_rate }, { R.id.feedback, R.id.rl_feedback }, { R.id.help, R.id.rl_help },
				{ R.id.history, R.id.rl_history } };
		// History comes last in the table because opening it finishes the settings activity.
		for (final int[] ids : textAndRow) {
			settings.findViewById(ids[0]).performClick();
			final Intent fromText = startedActivity(settings);
			settings.findViewById(ids[1]).performClick();
			// toUri(0) puts the action, data, component and extras into one string, so two intents
			// that differ in any of these fail the comparison.
			assertEquals(fromText.toUri(0), startedActivity(settings).toUri(0));
		}
		assertTrue(settings.isFinishing()); // history replaces the settings

		settings.findViewById(R.id.scan).performClick();
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "http://beam"));
		// A scanned URL must be passed on unchanged under "scanresult", the extra that
		// HistoryActivity reads in ScanHistoryTest.
		assertEquals("http://beam", startedActivity(settings).getStringExtra("scanresult"));
	}
}
