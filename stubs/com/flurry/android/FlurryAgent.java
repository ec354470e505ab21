package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics SDK, whose service can't be reached: sessions and events go to
 * the Android log under the tag "FlurryAgent".
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	/**
	 * The API key is ignored here, unlike Flurry, which reports the session under it.
	 */
	public static void onStartSession(final Context context, final String apiKey) {
		Log.i(TAG, "Session started in " + context.getClass().getName());
	}

	public static void onEndSession(final Context context) {
		Log.i(TAG, "Session ended in " + context.getClass().getName());
	}

	public static void logEvent(final String eventId, final Map<String, String> parameters) {
		Log.i(TAG, "Event " + eventId + " " + parameters);
	}
}
