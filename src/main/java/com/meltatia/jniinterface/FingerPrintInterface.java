/*
 * Static native calls for the default backend that pass results out through caller-supplied
 * buffers and one-element arrays; getFea and getLastImage return only a status.
 */
package com.meltatia.jniinterface;

/**
 * JNI binding of the sensor's default backend (logical ID 0). A negative result is an error code.
 */
public class FingerPrintInterface {
	static {
		// Runs once, when the class initializes; if the library can't be found, System.loadLibrary
		// throws UnsatisfiedLinkError there.
		System.loadLibrary("fingerprint");
	}

	public static native int open();

	public static native int close();

	public static native int cancel();

	/** Captures a finger and writes its feature into buf and the feature's length into outLen[0]. */
	public static native int getFea(byte[] buf, int len, int[] outLen, int timeout);

	/** Writes the last finger's image into buf and its length, width and height into the arrays. */
	public static native int getLastImage(byte[] buf, int len, int[] outLen, int[] outWidth, int[] outHeight);

	/** The score of two features. */
	public static native int match(byte[] feature1, int length1, byte[] feature2, int length2);
}
