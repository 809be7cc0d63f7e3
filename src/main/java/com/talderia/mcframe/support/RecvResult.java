package com.talderia.mcframe.support;

/**
 * Outcome of a request: Success with the reply, Fault when the device did not answer.
 */
public enum RecvResult {
	Success, Fault
}
