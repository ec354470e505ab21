/*
 * Lists scanned beams from DatabaseHandler. When started with a scanned URL in "scanresult", it
 * first downloads that beam in the background. FetchBeamTask reads the comma-separated digest list
 * at the URL and saves the picture at URL/digest for each digest into the app's folder. Back on
 * the main thread it adds one history row per saved file, then shows the list. A tapped row opens
 * ShareFromHistory with that row's _id.
 */
package com.velnenia.picturebeam;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The history of scanned beams. Started with "scanresult" (a beam's URL), it first fetches that
 * beam's pictures from the beam server and adds an entry for each. A tap opens ShareFromHistory.
 */
public class HistoryActivity extends ListActivity {

	private DatabaseHandler db;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.db = new DatabaseHandler(this);

		final String scanResult = this.getIntent().getStringExtra("scanresult");
		if (scanResult != null) {
			new FetchBeamTask().execute(scanResult);
		} else {
			this.showEntries();
		}
	}

	private void showEntries() {
		// SimpleCursorAdapter needs an _id column, and getEntries returns it with every row. Each
		// row shows the beam URL stored as idar.
		this.setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, this.db.getEntries(),
				new String[] { DatabaseHandler.KEY_IDAR }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final Intent i = new Intent(this, ShareFromHistory.class);
		// The list id is the table's _id, narrowed to int because DatabaseHandler's lookups take
		// an int.
		i.putExtra("id", (int) id);
		this.startActivity(i);
	}

	/**
	 * Fetches the beam's digest list and each picture, saves them in the app's folder and adds
	 * an entry for each. It answers the local paths, or null when the scan is no beam.
	 */
	private class FetchBeamTask extends AsyncTask<String, Void, List<String>> {

		/**
		 * Kept from doInBackground so that onPostExecute can name the URL in the toast and store
		 * it as each entry's idar.
		 */
		private String url;

		@Override
		protected List<String> doInBackground(final String... params) {
			this.url = params[0];
			final List<String> paths = new ArrayList<String>();
			try {
				final File folder = new PictureBeam().folder();
				for (final String digest : new String(UploadImage.read(new URL(this.url).openStream()), "UTF-8").split(",")) {
					final File file = new File(folder, digest);
					final FileOutputStream out = new FileOutputStream(file);
					out.write(UploadImage.read(new URL(this.url + "/" + digest).openStream()));
					out.close();
					paths.add(file.getPath());
				}
			} catch (final Exception e) {
				e.printStackTrace();
				// Any failure, such as a scan that is no beam or a server that can't be reached,
				// drops the whole batch, so no entries are added. Files already written stay in
				// the folder.
				return null;
			}
			return paths;
		}

		@Override
		protected void onPostExecute(final List<String> paths) {
			if (paths == null) {
				Toast.makeText(HistoryActivity.this, "Not a beam: " + this.url, Toast.LENGTH_LONG).show();
			} else {
				for (final String path : paths) {
					HistoryActivity.this.db.addEntry(this.url, path);
				}
			}
			HistoryActivity.this.showEntries();
		}
	}
}
