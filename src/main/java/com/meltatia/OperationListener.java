/*
 * Called on the request's own thread, not the caller's, with the outcome.
 */
package com.meltatia;

/**
 * Receives the result of a request that runs on its own thread.
 */
public interface OperationListener {
	void handleResult(OperationResult result);
}
