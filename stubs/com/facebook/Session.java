package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Facebook's session, a sign-in service that is not rebuilt: opening it with the
 * login allowed starts LoginActivity for a result with request code DEFAULT_AUTHORIZE_ACTIVITY_CODE
 * (64206); that result opens the session with the account's name, or fails it, and calls the
 * callback.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;

	private static Session activeSession;

	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;
	String userName;

	private Session(final StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * With allowLoginUI false and no open session, nothing happens and the current session, which
	 * may be null, is returned. The Facebook SDK would first try to open a session from a token
	 * cached at an earlier login.
	 */
	public static Session openActiveSession(final Activity activity, final boolean allowLoginUI, final StatusCallback callback) {
		if (activeSession != null && activeSession.isOpened()) {
			callback.call(activeSession, activeSession.state, null);
		} else if (allowLoginUI) {
			activeSession = new Session(callback);
			activity.startActivityForResult(new Intent(activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		}
		return activeSession;
	}

	public boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			return false;
		}
		this.userName = data == null ? null : data.getStringExtra(LoginActivity.NAME);
		final boolean opened = resultCode == Activity.RESULT_OK && this.userName != null && this.userName.length() > 0;
		this.state = opened ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		this.callback.call(this, this.state, opened ? null : new Exception("Login cancelled"));
		return true;
	}

	public boolean isOpened() {
		return this.state == SessionState.OPENED;
	}
}
