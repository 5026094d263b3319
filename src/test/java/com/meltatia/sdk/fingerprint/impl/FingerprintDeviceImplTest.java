package com.meltatia.sdk.fingerprint.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.meltatia.DeviceException;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceImplTest {
	final FingerprintDevice device = FingerprintDeviceImpl.getInstance();

	static int code(ThrowingRunnable call) {
		return assertThrows(DeviceException.class, call).getCode();
	}

	@After
	public void closeDevice() {
		try {
			device.close();
		} catch (DeviceException e) {
			// It was closed.
		}
	}

	@Test
	public void openWithUnknownLogicalIdThrowsAndLeavesItClosed() {
		assertEquals(-999, code(() -> device.open(2)));
		assertEquals(-2, code(device::close));
	}

	@Test
	public void callsBeforeOpenThrowWrongState() {
		assertEquals(-2, code(() -> device.match(new Fingerprint(), new Fingerprint())));
		assertEquals(-2, code(device::close));
	}
}
