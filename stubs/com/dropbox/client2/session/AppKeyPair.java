package com.dropbox.client2.session;

/** Stand-in for Dropbox's SDK: the app's key and secret. */
public class AppKeyPair extends TokenPair {

	public AppKeyPair(final String key, final String secret) {
		super(key, secret);
	}
}
