/*
 * Backs a Gallery with a list of thumbnail bitmaps, one ImageView per position. The list is held
 * by reference, so later changes made by the caller show once the Gallery refreshes.
 */
package com.velnenia.picturebeam;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/** The thumbnails shown in the Gallery. */
public class GalleryAdapter extends BaseAdapter {

	private final Context context;
	private final List<Bitmap> thumbnails;

	public GalleryAdapter(final Context context, final List<Bitmap> thumbnails) {
		this.context = context;
		this.thumbnails = thumbnails;
	}

	public int getCount() {
		return this.thumbnails.size();
	}

	public Object getItem(final int position) {
		return this.thumbnails.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when an earlier thumbnail is removed.
	 */
	public long getItemId(final int position) {
		return position;
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView. Otherwise a new one is made.
		final ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(this.context);
		view.setImageBitmap(this.thumbnails.get(position));
		return view;
	}
}
