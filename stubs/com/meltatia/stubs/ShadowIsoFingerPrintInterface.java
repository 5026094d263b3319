/*
 * Stand-in for the sensor's driver behind IsoFingerPrintInterface, on FingerSensor, with the
 * sensor's store: 100 slots of features by user ID, kept across open and close.
 */
package com.meltatia.stubs;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.meltatia.jniinterface.IsoFingerPrintInterface;

@Implements(IsoFingerPrintInterface.class)
public class ShadowIsoFingerPrintInterface {
	private static final byte[][] slots = new byte[100][];

	/**
	 * Replaces the static block, so System.loadLibrary never runs here, unlike the real class,
	 * which loads the native library when it initializes.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int open() {
		return FingerSensor.open();
	}

	@Implementation
	protected static int close() {
		return 0;
	}

	@Implementation
	protected static int cancel() {
		return FingerSensor.cancel();
	}

	@Implementation
	protected static int match(byte[] feature1, int length1, byte[] feature2, int length2) {
		return FingerSensor.score(feature1, feature2);
	}

	@Implementation
	protected static int getFeaExt(byte[] buf, int timeout, int type) {
		return FingerSensor.captureFeature(buf, timeout, type);
	}

	@Implementation
	protected static int getImage(byte[] buf, int width, int height, int type) {
		if (FingerSensor.last == null)
			return -1;
		byte[] png = FingerSensor.png(width, height);
		System.arraycopy(png, 0, buf, 0, png.length);
		return png.length;
	}

	private static boolean isUserId(int userID) {
		return userID >= 0 && userID < slots.length;
	}

	@Implementation
	protected static int enroll(int userID, int timeout) {
		if (!isUserId(userID))
			return -1;
		int result = FingerSensor.capture(timeout);
		return result < 0 ? result : storeFeature(userID, FingerSensor.feature(0));
	}

	@Implementation
	protected static int storeFeature(int userID, byte[] feature) {
		if (!isUserId(userID))
			return -1;
		slots[userID] = feature.clone();
		return 0;
	}

	/** The user whose finger scores highest, 80 or more; else -1. */
	@Implementation
	protected static int verifyAll(int timeout) {
		int result = FingerSensor.capture(timeout);
		if (result < 0)
			return result;
		byte[] feature = FingerSensor.feature(0);
		int found = -1, best = 79;
		for (int userID = 0; userID < slots.length; userID++) {
			int score = slots[userID] == null ? -1 : FingerSensor.score(slots[userID], feature);
			if (score > best) {
				found = userID;
				best = score;
			}
		}
		return found;
	}

	@Implementation
	protected static int verifyAgainstUserId(int userID, int timeout) {
		if (!isUserId(userID) || slots[userID] == null)
			return -1;
		return verifyAgainstFeature(slots[userID], timeout);
	}

	@Implementation
	protected static int verifyAgainstFeature(byte[] feature, int timeout) {
		int result = FingerSensor.capture(timeout);
		return result < 0 ? result : FingerSensor.score(feature, FingerSensor.feature(0));
	}

	@Implementation
	protected static int listAllFingersStatus(int[] status) {
		int count = 0;
		for (int userID = 0; userID < slots.length; userID++) {
			status[userID] = slots[userID] == null ? 0 : 1;
			count += status[userID];
		}
		return count;
	}

	@Implementation
	protected static int delFinger(int userID) {
		if (!isUserId(userID))
			return -1;
		slots[userID] = null;
		return 0;
	}

	@Implementation
	protected static int delAllFingers() {
		Arrays.fill(slots, null);
		return 0;
	}

	@Implementation
	protected static int convertFormat(byte[] in, int typeIn, byte[] out, int typeOut) {
		if (in[0] != (byte) typeIn || out.length < in.length)
			return -1;
		System.arraycopy(in, 0, out, 0, in.length);
		out[0] = (byte) typeOut;
		return in.length;
	}

	/** The system property fingerprint.id, 1 when it is unset. */
	@Implementation
	protected static int getId() {
		return Integer.getInteger("fingerprint.id", 1);
	}
}
