/*
 * Tests FingerprintDeviceImpl on the stub sensor. The sensor deals out the PNG fingers of the
 * folder named by fingerprint.fingers in name order and starts again at the first finger on each
 * open. @Before resets that property and @After closes the device, so each test starts closed.
 * Listener results pass through a two-slot queue, and failures are checked by their
 * DeviceException code.
 */
package com.meltatia.sdk.fingerprint.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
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
	/**
	 * Holds exactly one listener call; a second call before polling would make add throw
	 * IllegalStateException on the listener's thread.
	 */
	final BlockingQueue<Object> results = new ArrayBlockingQueue<>(2);
	/** Puts each result, and the thread that got it, in results. */
	final OperationListener listener = result -> {
		results.add(Thread.currentThread());
		results.add(result);
	};

	static int code(ThrowingRunnable call) {
		// Fails the test if call returns normally; otherwise it yields the exception's code.
		return assertThrows(DeviceException.class, call).getCode();
	}

	@Before
	public void useShippedFingers() {
		// System properties outlive a test, so the shipped fingers are restored before each one.
		System.setProperty("fingerprint.fingers", "stubs/fingers");
	}

	@After
	public void closeDevice() {
		try {
			// Close throws -2 when the test already closed the device or never opened it.
			device.close();
		} catch (DeviceException e) {
			// It was closed.
		}
	}

	/** Opens a sensor with no finger. */
	void openWithNoFinger(int logicalID) throws DeviceException {
		// An empty folder leaves no finger, so captures block until their timeout or a cancel. The
		// property must be set before open, which reads it.
		System.setProperty("fingerprint.fingers", noFingers.getRoot().getPath());
		device.open(logicalID);
	}

	/** Opens logical ID 1 with its store emptied. */
	void openStore() throws DeviceException {
		device.open(1);
		// The store survives close, so fingers left by earlier tests are cleared first.
		device.delAllFingers();
	}

	/** The result code that the listener gets on its own thread within 5 s. */
	int listenedCode() throws InterruptedException {
		// The first poll gives the thread. If nothing arrives, that poll gives null and this check
		// passes, and the null from the second poll then fails as a NullPointerException.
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
		// The 257 bytes are one type byte followed by 16x16 grey cells.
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
		openWithNoFinger(0);
		device.listenForFingerprint(listener, 50);
		// The timeout arrives as result code 2, not as a DeviceException.
		assertEquals(2, listenedCode());
	}

	@Test
	public void cancelRequestCancelsWaitingCapture() throws Exception {
		openWithNoFinger(0);
		device.listenForFingerprint(listener, -1);
		// No sleep is needed here, because the stub sensor keeps a cancel that comes before the
		// capture waits.
		device.cancelRequest();
		// -4 is the OperationResult code for cancelled, unlike DeviceException's -3.
		assertEquals(-4, listenedCode());
	}

	@Test
	public void closeCancelsCaptureFirst() throws Exception {
		openWithNoFinger(0);
		device.listenForFingerprint(listener, -1);
		Thread.sleep(200); // till the capture waits
		// Close cancels the waiting capture before closing, so the listener gets -4.
		device.close();
		assertEquals(-4, listenedCode());
		assertEquals(-2, code(device::close));
	}

	@Test
	public void matchScoresOneFingerAboveTwo() throws Exception {
		assertMatchScoresOneFingerAboveTwo(0);
		// Reopening starts again at the first finger, so logical ID 1 sees the same three.
		device.close();
		assertMatchScoresOneFingerAboveTwo(1);
	}

	void assertMatchScoresOneFingerAboveTwo(int logicalID) throws DeviceException {
		device.open(logicalID);
		Fingerprint first = device.waitForFingerprint(-1).getFingerprint();
		Fingerprint other = device.waitForFingerprint(-1).getFingerprint();
		Fingerprint again = device.waitForFingerprint(-1).getFingerprint();
		// Expects the first and third fingers in name order to be one finger and the second to be
		// another.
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
		// Any second open throws -2, even one for another logical ID.
		assertEquals(-2, code(() -> device.open(1)));
	}

	@Test
	public void requestWhilePendingThrowsWrongState() throws Exception {
		openWithNoFinger(0);
		device.listenForFingerprint(listener, -1);
		assertEquals(-2, code(() -> device.waitForFingerprint(-1)));
	}

	@Test
	public void isoOnlyCallOnLogicalIdZeroThrowsWrongState() throws Exception {
		device.open();
		// This Fingerprint has a null feature and image, yet -2 still comes back, so the state is
		// checked before the arguments.
		Fingerprint fingerprint = new Fingerprint();
		for (ThrowingRunnable call : new ThrowingRunnable[] { () -> device.enroll(1, -1), () -> device.verifyAll(-1),
				device::delAllFingers, () -> device.delFinger(1), () -> device.verifyAgainstUserId(1, -1),
				() -> device.verifyAgainstFingerprint(fingerprint, -1), device::listAllFingersStatus,
				() -> device.storeFeature(1, fingerprint), () -> device.getFingerprint(1, 0), () -> device.getFingerprint(0),
				() -> device.convertFormat(fingerprint, 0, fingerprint, 1), device::getId })
			assertEquals(-2, code(call));
	}

	@Test
	public void timeoutBelowMinusOneIsIllegal() throws Exception {
		device.open();
		// -2 is below -1, which means no limit, so it is illegal and gives -5.
		assertEquals(-5, code(() -> device.waitForFingerprint(-2)));
	}

	@Test
	public void isoCaptureGivesFeatureAndImage() throws Exception {
		device.open(1);
		Fingerprint fingerprint = device.waitForFingerprint(-1).getFingerprint();
		assertEquals(257, fingerprint.getFeature().length);
		assertEquals(128, fingerprint.getImage().getWidth());
		assertEquals(128, fingerprint.getImage().getHeight());
		device.listenForFingerprint(listener, -1);
		assertEquals(1, listenedCode());
	}

	@Test
	public void enrollAndStoreFeatureFillSlots() throws Exception {
		openStore();
		device.enroll(3, -1);
		device.storeFeature(7, device.waitForFingerprint(-1).getFingerprint());
		// The store has 100 slots, indexed by user ID.
		int[] expected = new int[100];
		expected[3] = expected[7] = 1;
		assertArrayEquals(expected, device.listAllFingersStatus());
	}

	@Test
	public void verifyAllNamesUserOrThrowsForUnknownFinger() throws Exception {
		openStore();
		device.enroll(1, -1);
		// The second finger matches no stored one, so the call throws -1; the third finger, like
		// the first, matches user 1.
		assertEquals(-1, code(() -> device.verifyAll(-1)));
		assertEquals(1, device.verifyAll(-1));
	}

	@Test
	public void verifyAgainstScoresSameFingerHigher() throws Exception {
		openStore();
		device.enroll(4, -1);
		// The left side takes finger 2, the right finger 3.
		assertTrue(device.verifyAgainstUserId(4, -1) < device.verifyAgainstUserId(4, -1));
		device.close();
		// Reopening restarts the fingers, so first is the first finger, and the two verify calls
		// then take the second and third.
		device.open(1);
		Fingerprint first = device.waitForFingerprint(-1).getFingerprint();
		assertTrue(device.verifyAgainstFingerprint(first, -1) < device.verifyAgainstFingerprint(first, -1));
	}

	@Test
	public void delFingerAndDelAllFingersEmptySlots() throws Exception {
		openStore();
		Fingerprint fingerprint = device.waitForFingerprint(-1).getFingerprint();
		device.storeFeature(1, fingerprint);
		device.storeFeature(2, fingerprint);
		device.delFinger(1);
		assertEquals(0, device.listAllFingersStatus()[1]);
		assertEquals(1, device.listAllFingersStatus()[2]);
		device.delAllFingers();
		assertArrayEquals(new int[100], device.listAllFingersStatus());
	}

	@Test
	public void getFingerprintGivesFeatureOfTypeAndImage() throws Exception {
		device.open(1);
		// The first feature byte carries the requested type, here 3.
		assertEquals(3, device.getFingerprint(3).getFeature()[0]);
		Fingerprint fingerprint = device.getFingerprint(9, 5);
		assertEquals(5, fingerprint.getFeature()[0]);
		assertEquals(128, fingerprint.getImage().getWidth());
	}

	@Test
	public void convertFormatWritesFeatureOfOtherType() throws Exception {
		device.open(1);
		Fingerprint in = device.getFingerprint(2), out = new Fingerprint();
		// out must be at least as long as in, so it gets 257 bytes.
		out.setFeature(new byte[257]);
		assertEquals(257, device.convertFormat(in, 2, out, 6));
		// Only the type byte differs, so setting in's type byte to 6 makes the arrays equal.
		in.getFeature()[0] = 6;
		assertArrayEquals(in.getFeature(), out.getFeature());
	}

	@Test
	public void getIdReadsSensorNumber() throws Exception {
		System.setProperty("fingerprint.id", "7");
		device.open(1);
		assertEquals(7, device.getId());
	}

	@Test
	public void cancelledEnrollThrowsCancelled() throws Exception {
		openWithNoFinger(1);
		// Enroll blocks when there is no finger, so it runs on another thread while this one
		// cancels it.
		FutureTask<Integer> enroll = new FutureTask<>(() -> code(() -> device.enroll(1, -1)));
		new Thread(enroll).start();
		Thread.sleep(200); // till enroll waits
		device.cancelRequest();
		// A cancelled enroll throws -3; the 5 s limit keeps a lost cancel from hanging the test.
		assertEquals(-3, (int) enroll.get(5, TimeUnit.SECONDS));
	}
}
