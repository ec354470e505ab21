package com.facebook;

import android.graphics.Bitmap;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook's Graph requests: /me answers the name given at login, and the photos
 * posted through an open session are accepted and kept in POSTED, so that a run can see them.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	/** The photos posted in this process. */
	public static final List<Bitmap> POSTED = new ArrayList<Bitmap>();

	private final Session session;
	private final Bitmap photo;
	private final Callback callback;

	private Request(final Session session, final Bitmap photo, final Callback callback) {
		this.session = session;
		this.photo = photo;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		callback.onCompleted(session.isOpened() ? new GraphUser() {
			public String getName() {
				return session.userName;
			}
		} : null, new Response());
	}

	public static Request newUploadPhotoRequest(final Session session, final Bitmap photo, final Callback callback) {
		return new Request(session, photo, callback);
	}

	/**
	 * Both calls here finish, callback included, before they return. The Facebook SDK instead
	 * sends them on a background task and calls back later.
	 */
	public void executeAsync() {
		if (this.session.isOpened()) {
			POSTED.add(this.photo);
		}
		if (this.callback != null) {
			this.callback.onCompleted(new Response());
		}
	}
}
