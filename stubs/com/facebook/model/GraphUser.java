package com.facebook.model;

/** Stand-in for Facebook's SDK: the signed-in account. */
public interface GraphUser {
	String getName();
}
