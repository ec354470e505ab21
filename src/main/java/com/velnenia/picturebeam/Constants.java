/*
 * Holds the app-wide settings: the Dropbox access type, the invite link and the beam server's base
 * address, which is read from a system property on every call so tests can point it elsewhere.
 */
package com.velnenia.picturebeam;

import com.dropbox.client2.session.Session.AccessType;

public final class Constants {

	/** The Dropbox access type the app asks for. */
	public static final AccessType ACCESS_TYPE = AccessType.APP_FOLDER;

	/** The link that the invites send. */
	public static final String INVITE_LINK = "http://apps.vendor.example/picturebeam/";

	/**
	 * The beam server's base address, ending in "/". The system property "picturebeam.server"
	 * points it at another server.
	 */
	public static String serverUrl() {
		return System.getProperty("picturebeam.server", "http://localhost:8080/");
	}
}
