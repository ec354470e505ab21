package com.dropbox.client2.session;

/** Stand-in for Dropbox's SDK: a session with the account. */
public interface Session {

	boolean isLinked();

	enum AccessType {
		DROPBOX, APP_FOLDER
	}
}
