/*
 * These codes differ from DeviceException's, where -3 is a cancel and -4 a timeout.
 */
package com.meltatia;

/**
 * The outcome of a request: 1 done, 2 timeout, -4 cancelled, -3 failed.
 */
public interface OperationResult {
	int getResultCode();
}
