package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Dropbox's SDK, which no registry serves and whose servers can't be reached: the
 * account's files are the folder named by the system property "dropbox.folder" (by default
 * ~/Dropbox), listed and copied for real while the session is linked.
 */
public class DropboxAPI<SESS_T extends Session> {

	/** A file or folder of the account; contents are filled for a listed folder. */
	public static class Entry {
		public String path;
		public String mimeType;
		public boolean isDir;
		public List<Entry> contents;
	}

	private final SESS_T session;

	public DropboxAPI(final SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return this.session;
	}

	/**
	 * fileLimit, hash and rev are ignored here, while the Dropbox SDK sends them to its server to
	 * bound the listing, skip a folder that has not changed and pick a revision.
	 */
	public Entry metadata(final String path, final int fileLimit, final String hash, final boolean list, final String rev)
			throws DropboxException {
		final File file = this.file(path);
		final Entry entry = this.entry(path, file);
		if (list && entry.isDir) {
			entry.contents = new ArrayList<Entry>();
			for (final String name : file.list()) {
				entry.contents.add(this.entry(path.replaceAll("/$", "") + "/" + name, new File(file, name)));
			}
		}
		return entry;
	}

	public void getFile(final String path, final String rev, final OutputStream os, final ProgressListener listener)
			throws DropboxException {
		try {
			final InputStream in = new FileInputStream(this.file(path));
			try {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					os.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (final IOException e) {
			throw new DropboxException(e.toString());
		}
	}

	private File file(final String path) throws DropboxException {
		if (!this.session.isLinked()) {
			throw new DropboxException("Not linked");
		}
		final File file = new File(System.getProperty("dropbox.folder", System.getProperty("user.home") + "/Dropbox"), path);
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		return file;
	}

	private Entry entry(final String path, final File file) {
		final Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.mimeType = URLConnection.guessContentTypeFromName(file.getName());
		return entry;
	}
}
