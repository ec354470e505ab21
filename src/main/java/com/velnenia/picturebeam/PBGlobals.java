package com.velnenia.picturebeam;

/** Device facts, set once when the app starts. */
public final class PBGlobals {

	/** Whether the device can send SMS; set by TakePicture.onCreate from the telephony feature. */
	public static boolean hasSMSCapability;
}
