package com.dropbox.client2.session;

/** Stand-in for Dropbox's SDK: the account's access token and secret. */
public class AccessTokenPair extends TokenPair {

	public AccessTokenPair(final String key, final String secret) {
		super(key, secret);
	}
}
