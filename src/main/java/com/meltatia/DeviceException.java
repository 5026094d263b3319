/*
 * Carries a numeric error code that getCode returns and the message repeats; only three of the
 * codes have constants.
 */
package com.meltatia;

/**
 * Thrown when a device call fails; the code says why: -1 the device failed, -2 the wrong state
 * for the call, -3 the request was cancelled, -4 no finger came in time, -5 an illegal argument.
 */
public class DeviceException extends Exception {
	public static final int WRONG_STATE = -2;
	public static final int TIMEOUT = -4;
	public static final int ILLEGAL_ARGUMENT = -5;

	private final int code;

	/**
	 * Any int is kept, so a backend's own code passes through unchanged.
	 */
	public DeviceException(int code) {
		super("device error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
