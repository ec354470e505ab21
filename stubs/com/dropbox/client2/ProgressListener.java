package com.dropbox.client2;

/** Stand-in for Dropbox's progress listener type; the stand-in's local copies report no progress. */
public abstract class ProgressListener {
}
