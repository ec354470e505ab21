/*
 * Checks two pieces: UploadDatabaseHandler, a queue of pictures to upload, and Analytics, which
 * writes through to FlurryAgent. A picture must be queued only once, it must leave the queue once
 * it is marked uploaded, and adding it again must not bring it back. The analytics calls must
 * appear in order in the "FlurryAgent" log.
 */
package com.velnenia.picturebeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueAndAnalyticsTest {

	@Test
	public void queueKeepsEachPictureOnceUntilItIsSent() {
		final UploadDatabaseHandler queue = new UploadDatabaseHandler(RuntimeEnvironment.getApplication());
		final UploadObject picture = new UploadObject();
		picture.setUri("file:///sdcard/PictureBeam/a.jpeg");
		picture.setDateTime("2026-12-16 10:00");
		picture.setDestination("beam");
		picture.setTag("holiday");
		// The same picture is added twice, yet only one waiting row must result.
		queue.addImage(picture);
		queue.addImage(picture);

		final List<UploadObject> waiting = queue.waitingForUpload();
		assertEquals(1, waiting.size());
		assertEquals(picture.uri, waiting.get(0).uri);
		assertEquals("beam", waiting.get(0).destination);
		// A waiting entry must carry flag -1.
		assertEquals(-1, waiting.get(0).flag);
		queue.updateUploadedStatus(waiting.get(0));
		assertTrue(queue.waitingForUpload().isEmpty());
		// Once marked uploaded, the same picture must not be queued again.
		queue.addImage(picture);
		assertTrue(queue.waitingForUpload().isEmpty());
	}

	@Test
	public void analyticsRunsThroughFlurry() {
		final Context context = RuntimeEnvironment.getApplication();
		Analytics.startSession(context);
		Analytics.log("beam", Collections.singletonMap("photos", "2"));
		Analytics.endSession(context);
		// The three calls must log in order: start, event, end. The map prints as {photos=2}
		// through its toString.
		final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals(3, logs.size());
		assertTrue(logs.get(0).msg.startsWith("Session started"));
		assertEquals("Event beam {photos=2}", logs.get(1).msg);
		assertTrue(logs.get(2).msg.startsWith("Session ended"));
	}
}
