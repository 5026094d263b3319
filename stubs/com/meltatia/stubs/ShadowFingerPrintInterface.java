/*
 * Stand-in for the sensor's driver behind FingerPrintInterface, on FingerSensor.
 */
package com.meltatia.stubs;

import java.awt.image.BufferedImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.meltatia.jniinterface.FingerPrintInterface;

@Implements(FingerPrintInterface.class)
public class ShadowFingerPrintInterface {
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
	protected static int getFea(byte[] buf, int len, int[] outLen, int timeout) {
		int result = FingerSensor.captureFeature(buf, timeout, 0);
		if (result < 0)
			return result;
		outLen[0] = result;
		return 0;
	}

	@Implementation
	protected static int getLastImage(byte[] buf, int len, int[] outLen, int[] outWidth, int[] outHeight) {
		BufferedImage last = FingerSensor.last;
		if (last == null)
			return -1;
		byte[] png = FingerSensor.png(last.getWidth(), last.getHeight());
		if (png.length > len)
			return -1;
		System.arraycopy(png, 0, buf, 0, png.length);
		outLen[0] = png.length;
		outWidth[0] = last.getWidth();
		outHeight[0] = last.getHeight();
		return 0;
	}

	@Implementation
	protected static int match(byte[] feature1, int length1, byte[] feature2, int length2) {
		return FingerSensor.score(feature1, feature2);
	}
}
