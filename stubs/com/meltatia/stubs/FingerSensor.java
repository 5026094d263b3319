/*
 * Stand-in for the sensor's driver, a device that can't be had here. The fingers are the PNG files
 * in the folder that the system property fingerprint.fingers names, one a capture, in name order.
 */
package com.meltatia.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class FingerSensor {
	private static File[] fingers = {};
	private static int next;
	private static boolean cancelled;
	/** The last captured finger. */
	static BufferedImage last;

	private FingerSensor() {
	}

	/** Starts again from the first finger. */
	static synchronized int open() {
		fingers = new File(System.getProperty("fingerprint.fingers")).listFiles((dir, name) -> name.endsWith(".png"));
		Arrays.sort(fingers);
		next = 0;
		cancelled = false;
		last = null;
		return 0;
	}

	static synchronized int cancel() {
		cancelled = true;
		FingerSensor.class.notifyAll();
		return 0;
	}

	/**
	 * Takes the next finger; with none left, waits for the timeout (-1: no limit) and returns -4,
	 * or for a cancel and returns -3. A cancel that came before counts too.
	 */
	static synchronized int capture(int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (next == fingers.length && !cancelled) {
			long left = end - System.currentTimeMillis();
			if (timeout != -1 && left <= 0)
				return -4;
			try {
				FingerSensor.class.wait(timeout == -1 ? 0 : left);
			} catch (InterruptedException e) {
				return -3;
			}
		}
		if (cancelled) {
			cancelled = false;
			return -3;
		}
		try {
			last = ImageIO.read(fingers[next++]);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return 0;
	}

	/** Captures and writes the feature into buf; returns its length, or the capture's code. */
	static int captureFeature(byte[] buf, int timeout, int type) {
		int result = capture(timeout);
		if (result < 0)
			return result;
		byte[] feature = feature(type);
		System.arraycopy(feature, 0, buf, 0, feature.length);
		return feature.length;
	}

	/** The type byte, then the last finger in grey scaled to 16x16, a byte a cell. */
	static byte[] feature(int type) {
		byte[] feature = new byte[257];
		feature[0] = (byte) type;
		int width = last.getWidth(), height = last.getHeight();
		int[] sum = new int[256], count = new int[256];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int rgb = last.getRGB(x, y), cell = y * 16 / height * 16 + x * 16 / width;
				sum[cell] += ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
				count[cell]++;
			}
		for (int cell = 0; cell < 256; cell++)
			feature[cell + 1] = (byte) (sum[cell] / count[cell]);
		return feature;
	}

	/** 100 less the mean difference of the cells, scaled to 0 to 100. */
	static int score(byte[] feature1, byte[] feature2) {
		int difference = 0;
		for (int i = 1; i <= 256; i++)
			difference += Math.abs((feature1[i] & 255) - (feature2[i] & 255));
		return 100 - difference * 100 / (255 * 256);
	}

	/** The last finger scaled to width x height, PNG-encoded. */
	static byte[] png(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		image.getGraphics().drawImage(last, 0, 0, width, height, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
