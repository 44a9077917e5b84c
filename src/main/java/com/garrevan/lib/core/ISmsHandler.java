package com.garrevan.lib.core;

/**
 * Receives the body of a newly arrived SMS.
 */
public interface ISmsHandler {
	void onSmsReceive(String sms);
}
