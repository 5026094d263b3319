package com.meltatia.sdk.fingerprint.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintOperationResult;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceImplTest {
	@Rule
	public TemporaryFolder noFingers = new TemporaryFolder();

	final FingerprintDevice device = FingerprintDeviceImpl.getInstance();
	final BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
	/** Puts each result, and the thread that got it, in results. */
	final OperationListener listener = result -> {
		results.add(Thread.currentThread());
		results.add(result);
	};

	static int code(ThrowingRunnable call) {
		return assertThrows(DeviceException.class, call).getCode();
	}

	@Before
	public void useShippedFingers() {
		System.setProperty("fingerprint.fingers", "stubs/fingers");
	}

	@After
	public void closeDevice() {
		try {
			device.close();
		} catch (DeviceException e) {
			// It was closed.
		}
	}

	/** Opens logical ID 0 on a sensor with no finger. */
	void openWithNoFinger() throws DeviceException {
		System.setProperty("fingerprint.fingers", noFingers.getRoot().getPath());
		device.open(0);
	}

	/** The result code that the listener gets on its own thread within 5 s. */
	int listenedCode() throws InterruptedException {
		assertNotSame(Thread.currentThread(), results.poll(5, TimeUnit.SECONDS));
		return ((FingerprintOperationResult) results.poll(5, TimeUnit.SECONDS)).getResultCode();
	}

	@Test
	public void openAndClose() throws Exception {
		device.open();
		device.close();
		assertEquals(-2, code(device::close));
		device.open(0);
		device.close();
	}

	@Test
	public void waitForFingerprintGivesFeatureAndImage() throws Exception {
		device.open();
		FingerprintOperationResult result = device.waitForFingerprint(-1);
		assertEquals(1, result.getResultCode());
		assertEquals(257, result.getFingerprint().getFeature().length);
		assertEquals(128, result.getFingerprint().getImage().getWidth());
	}

	@Test
	public void listenForFingerprintHandsResultToListener() throws Exception {
		device.open();
		device.listenForFingerprint(listener, 1000);
		assertEquals(1, listenedCode());
	}

	@Test
	public void listenWithNoFingerTimesOut() throws Exception {
		openWithNoFinger();
		device.listenForFingerprint(listener, 50);
		assertEquals(2, listenedCode());
	}

	@Test
	public void cancelRequestCancelsWaitingCapture() throws Exception {
		openWithNoFinger();
		device.listenForFingerprint(listener, -1);
		device.cancelRequest();
		assertEquals(-4, listenedCode());
	}

	@Test
	public void closeCancelsCaptureFirst() throws Exception {
		openWithNoFinger();
		device.listenForFingerprint(listener, -1);
		Thread.sleep(200); // till the capture waits
		device.close();
		assertEquals(-4, listenedCode());
		assertEquals(-2, code(device::close));
	}

	@Test
	public void matchScoresOneFingerAboveTwo() throws Exception {
		device.open();
		Fingerprint first = device.waitForFingerprint(-1).getFingerprint();
		Fingerprint other = device.waitForFingerprint(-1).getFingerprint();
		Fingerprint again = device.waitForFingerprint(-1).getFingerprint();
		assertTrue(device.match(first, again) > device.match(first, other));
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

	@Test
	public void secondOpenThrowsWrongState() throws Exception {
		device.open();
		assertEquals(-2, code(() -> device.open(1)));
	}

	@Test
	public void requestWhilePendingThrowsWrongState() throws Exception {
		openWithNoFinger();
		device.listenForFingerprint(listener, -1);
		assertEquals(-2, code(() -> device.waitForFingerprint(-1)));
	}

	@Test
	public void isoOnlyCallOnLogicalIdZeroThrowsWrongState() throws Exception {
		device.open();
		assertEquals(-2, code(device::getId));
	}

	@Test
	public void timeoutBelowMinusOneIsIllegal() throws Exception {
		device.open();
		assertEquals(-5, code(() -> device.waitForFingerprint(-2)));
	}
}
