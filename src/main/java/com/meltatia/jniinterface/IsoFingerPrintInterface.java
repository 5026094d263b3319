/*
 * Static native calls for the ISO backend. Captures return the data length directly instead of
 * through out-arrays, and the store calls read, write and clear features keyed by user ID. Callers
 * allocate every buffer they pass in.
 */
package com.meltatia.jniinterface;

/**
 * JNI binding of the sensor's ISO backend (logical ID 1), with its store of features by user ID.
 * A negative result is an error code.
 */
public class IsoFingerPrintInterface {
	static {
		// This library is separate from the default backend's and is loaded when this class is
		// first initialized.
		System.loadLibrary("isofingerprint");
	}

	public static native int open();

	public static native int close();

	public static native int cancel();

	/**
	 * Has the same signature as the default backend's match and returns the score of two features.
	 */
	public static native int match(byte[] feature1, int length1, byte[] feature2, int length2);

	/** Captures a finger and writes its feature of that type into buf; returns its length. */
	public static native int getFeaExt(byte[] buf, int timeout, int type);

	/** Writes the last finger's image, width x height, into buf; returns its length. */
	public static native int getImage(byte[] buf, int width, int height, int type);

	public static native int enroll(int userID, int timeout);

	public static native int storeFeature(int userID, byte[] feature);

	/** Captures a finger; returns the user ID that it matches. */
	public static native int verifyAll(int timeout);

	/** Captures a finger; returns its score against that user. */
	public static native int verifyAgainstUserId(int userID, int timeout);

	/** Captures a finger; returns its score against the feature. */
	public static native int verifyAgainstFeature(byte[] feature, int timeout);

	/** Sets status[userID] to 1 for each stored finger; returns how many are stored. */
	public static native int listAllFingersStatus(int[] status);

	public static native int delFinger(int userID);

	public static native int delAllFingers();

	/** Writes in, of type typeIn, into out as type typeOut; returns its length. */
	public static native int convertFormat(byte[] in, int typeIn, byte[] out, int typeOut);

	/** The sensor's number. */
	public static native int getId();
}
