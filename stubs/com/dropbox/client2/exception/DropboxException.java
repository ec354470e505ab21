package com.dropbox.client2.exception;

/** Stand-in for Dropbox's SDK: a failed call. */
public class DropboxException extends Exception {

	public DropboxException(final String message) {
		super(message);
	}
}
