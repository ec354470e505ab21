package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * Stand-in for Dropbox's sign-in session, a service that is not rebuilt: startAuthentication
 * grants at once, and finishAuthentication makes the access token pair.
 */
public class AndroidAuthSession implements Session {

	private AccessTokenPair accessTokenPair;
	private boolean authenticated;

	/**
	 * The key pair and access type are ignored here, whereas the SDK's session keeps them for its
	 * requests.
	 */
	public AndroidAuthSession(final AppKeyPair appKeyPair, final AccessType type) {
	}

	public AndroidAuthSession(final AppKeyPair appKeyPair, final AccessType type, final AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(final Context context) {
		this.authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return this.authenticated;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!this.authenticated) {
			throw new IllegalStateException("Authentication was not started");
		}
		this.authenticated = false;
		this.accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public AccessTokenPair getAccessTokenPair() {
		return this.accessTokenPair;
	}

	public boolean isLinked() {
		return this.accessTokenPair != null;
	}

	public void unlink() {
		this.accessTokenPair = null;
	}
}
