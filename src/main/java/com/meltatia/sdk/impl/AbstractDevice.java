/*
 * Holds a device's open and request flags and the guards that subclasses call before acting. Each
 * guard throws DeviceException: -2 for a wrong state, -5 for a bad argument, -4 for an elapsed
 * timeout.
 */
package com.meltatia.sdk.impl;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.OperationResult;

/**
 * The state of a device and the checks its calls make. Each check throws a DeviceException.
 */
public abstract class AbstractDevice {
	/**
	 * Volatile, so a flag set on one thread is seen at once by another.
	 */
	protected volatile boolean isOpened;
	/** A request runs. */
	protected volatile boolean isRun;
	/** A request waits for a finger. */
	protected volatile boolean isWaiting;
	protected int currentID;
	/** When the current request began. */
	private long startTime;

	/**
	 * Throws when the device is already open, so it guards open; checkNotOpened does the reverse.
	 */
	protected void checkOpened() throws DeviceException {
		if (isOpened)
			throw new DeviceException(DeviceException.WRONG_STATE);
	}

	protected void checkNotOpened() throws DeviceException {
		if (!isOpened)
			throw new DeviceException(DeviceException.WRONG_STATE);
	}

	protected void checkPending() throws DeviceException {
		if (isRun || isWaiting)
			throw new DeviceException(DeviceException.WRONG_STATE);
	}

	/**
	 * Throws unless a request runs; checkNotWaiting likewise throws unless one waits.
	 */
	protected void checkNotRun() throws DeviceException {
		if (!isRun)
			throw new DeviceException(DeviceException.WRONG_STATE);
	}

	protected void checkNotWaiting() throws DeviceException {
		if (!isWaiting)
			throw new DeviceException(DeviceException.WRONG_STATE);
	}

	protected void checkNull(Object object) throws DeviceException {
		if (object == null)
			throw new DeviceException(DeviceException.ILLEGAL_ARGUMENT);
	}

	/**
	 * Accepts -1 (no limit) or a number of milliseconds, and notes when the request began.
	 */
	protected void checkAndTransferTimeout(int timeout) throws DeviceException {
		if (timeout < -1)
			throw new DeviceException(DeviceException.ILLEGAL_ARGUMENT);
		// checkTimeoutBefore measures from this point, so this must run first for each request.
		startTime = System.currentTimeMillis();
	}

	/**
	 * Throws -4 when the timeout has already passed since the request began.
	 */
	protected void checkTimeoutBefore(int timeout) throws DeviceException {
		// Example: a timeout of 50 with 60 ms elapsed throws, as 60 >= 50; a timeout of 0 throws
		// on the first check.
		if (timeout != -1 && System.currentTimeMillis() - startTime >= timeout)
			throw new DeviceException(DeviceException.TIMEOUT);
	}

	/**
	 * Throws the backend's error code as it is.
	 */
	protected void throwsExceptionByErrorResult(int result) throws DeviceException {
		throw new DeviceException(result);
	}

	protected void handleResult(OperationListener listener, OperationResult result) {
		listener.handleResult(result);
	}
}
