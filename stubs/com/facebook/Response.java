package com.facebook;

/** Stand-in for Facebook's SDK: the answer to a Request; the stand-in's answers carry nothing more. */
public class Response {
}
