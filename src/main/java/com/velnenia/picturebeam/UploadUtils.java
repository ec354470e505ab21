/*
 * Makes new beam ids and turns an id into that beam's URL on the server.
 */
package com.velnenia.picturebeam;

import java.util.UUID;

public final class UploadUtils {

	/** A new unique id for a beam. */
	public static String generateUID() {
		// A random UUID with its dashes removed, which leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The URL of the beam with this id on the beam server. */
	public static String getUrlFromIdar(final String idar) {
		return Constants.serverUrl() + "beam/" + idar;
	}
}
