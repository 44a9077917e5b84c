package com.garrevan.lib.exception;

/**
 * Error raised by the app's own code.
 */
public class CloudWindowException extends Exception {
	private static final long serialVersionUID = 1L;
}
