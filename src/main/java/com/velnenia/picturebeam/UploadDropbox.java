/*
 * Lets the user pick one picture from the linked Dropbox and hands it back as a local file.
 * onCreate builds the session through SettingsActivity and cancels at once when it isn't linked.
 * Otherwise it lists the Dropbox root and keeps the entries that are not folders and have an image
 * MIME type. A tap downloads that entry into the app's folder under its own file name and returns
 * the path in a one-element "paths" array.
 */
package com.velnenia.picturebeam;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the pictures in the linked Dropbox; the one tapped is downloaded into the app's folder
 * and answered as RESULT_OK with its local path in "paths". Not linked: RESULT_CANCELED.
 */
public class UploadDropbox extends ListActivity {

	private DropboxAPI<AndroidAuthSession> api;
	private final List<String> pictures = new ArrayList<String>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AndroidAuthSession session = SettingsActivity.buildSession(this);
		if (!session.isLinked()) {
			Toast.makeText(this, "Link Dropbox in the settings first", Toast.LENGTH_LONG).show();
			this.setResult(RESULT_CANCELED);
			this.finish();
			return;
		}
		this.api = new DropboxAPI<AndroidAuthSession>(session);
		try {
			// Lists the root with its children. Any error shows a toast and leaves the list empty
			// instead of closing the screen.
			for (final DropboxAPI.Entry entry : this.api.metadata("/", 0, null, true, null).contents) {
				if (!entry.isDir && entry.mimeType != null && entry.mimeType.startsWith("image/")) {
					this.pictures.add(entry.path);
				}
			}
		} catch (final Exception e) {
			Toast.makeText(this, "Couldn't list Dropbox: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		this.setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.pictures));
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final String path = this.pictures.get(position);
		final File file = new File(new PictureBeam().folder(), new File(path).getName());
		try {
			final FileOutputStream out = new FileOutputStream(file);
			try {
				this.api.getFile(path, null, out, null);
			} finally {
				out.close();
			}
			// RESULT_OK is set only after the download completes. On failure the activity still
			// finishes, and the caller gets the default RESULT_CANCELED.
			this.setResult(RESULT_OK, new Intent().putExtra("paths", new String[] { file.getPath() }));
		} catch (final Exception e) {
			Toast.makeText(this, "Couldn't download " + path, Toast.LENGTH_LONG).show();
		}
		this.finish();
	}
}
