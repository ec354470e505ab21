/*
 * Talks to the beam server with plain HTTP POSTs. doRegister sends the comma-separated digest list
 * under idar and returns the server's reply as text. doUpload sends a file's raw bytes under its
 * digest. Both go through post, which sends to serverUrl() plus a query and reads the whole reply.
 * read drains and closes any stream, and HistoryActivity also uses it to download beams.
 */
package com.velnenia.picturebeam;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the beam server: registers a beam's digest list and uploads its pictures.
 */
public class UploadImage {

	/**
	 * Registers the comma-separated digests under idar; returns the beam's URL that the server
	 * answers, or null when the server can't be reached.
	 */
	public String doRegister(final String digests, final String idar) {
		try {
			return new String(this.post("register?idar=" + URLEncoder.encode(idar, "UTF-8"), digests.getBytes("UTF-8")), "UTF-8");
		} catch (final IOException e) {
			Log.e("UploadImage", "Register failed", e);
			return null;
		}
	}

	/** Sends the bytes of the file at path under its digest. */
	public void doUpload(final String path, final String digest) throws IOException {
		this.post("upload?digest=" + URLEncoder.encode(digest, "UTF-8"), read(new FileInputStream(path)));
	}

	private byte[] post(final String query, final byte[] body) throws IOException {
		// The query is appended to the base address, which ends in "/". For example,
		// "register?idar=abc" lands directly after the base.
		final HttpURLConnection connection = (HttpURLConnection) new URL(Constants.serverUrl() + query).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		final OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		// Reading the reply completes the request. An error status makes getInputStream throw an
		// IOException, which doRegister turns into null and doUpload passes on.
		return read(connection.getInputStream());
	}

	/** Reads the stream to its end and closes it. */
	static byte[] read(final InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
