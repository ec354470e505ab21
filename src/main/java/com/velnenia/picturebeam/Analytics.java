/*
 * Forwards analytics calls to FlurryAgent: sessions open and close against an Android Context, and
 * events are logged by name with string parameter maps.
 */
package com.velnenia.picturebeam;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

class Analytics
{
    public static void startSession(Context aContext) {
        FlurryAgent.onStartSession(aContext, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Pairs with startSession, using the same Context.
     */
    public static void endSession(Context aContext) {
        FlurryAgent.onEndSession(aContext);
    }

    public static void log(String aKey, Map<String, String> aParams) {
        FlurryAgent.logEvent(aKey, aParams);
    }
}
