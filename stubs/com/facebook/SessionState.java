package com.facebook;

/** Stand-in for Facebook's SDK: the states of a Session. */
public enum SessionState {
	CREATED, OPENED, CLOSED_LOGIN_FAILED
}
