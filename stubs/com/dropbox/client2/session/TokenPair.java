package com.dropbox.client2.session;

/** Stand-in for Dropbox's SDK: a key with its secret. */
public abstract class TokenPair {

	public final String key;
	public final String secret;

	public TokenPair(final String key, final String secret) {
		this.key = key;
		this.secret = secret;
	}
}
