/*
 * A mutable pair of feature bytes and a Bitmap; the getters return the stored objects, so changing
 * a returned array changes the Fingerprint.
 */
package com.meltatia.fingerprint;

import android.graphics.Bitmap;

/**
 * A captured finger: its feature and its image.
 */
public class Fingerprint {
	private byte[] feature;
	private Bitmap image;

	public byte[] getFeature() {
		return feature;
	}

	public void setFeature(byte[] feature) {
		this.feature = feature;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
