/*
 * Carries the fields of one upload row. They are set one by one through the setters and read
 * directly by code in the same package.
 */
package com.velnenia.picturebeam;

/** One row of UploadDatabaseHandler: a picture waiting for upload. */
public class UploadObject {

	int id;
	String uri;
	String dateTime;
	String destination;
	String tag;
	int flag;

	public void setId(final int id) {
		this.id = id;
	}

	public void setUri(final String uri) {
		this.uri = uri;
	}

	public void setDateTime(final String dateTime) {
		this.dateTime = dateTime;
	}

	public void setDestination(final String destination) {
		this.destination = destination;
	}

	public void setTag(final String tag) {
		this.tag = tag;
	}

	public void setFlag(final int flag) {
		this.flag = flag;
	}
}
