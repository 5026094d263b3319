/*
 * Opens logical ID 1, which enroll and the store need, and clears the store. It then enrolls users
 * 1 and 2 with no timeout, prints each slot whose status is 1, and closes.
 */
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl;

/**
 * Enrolls two fingers on logical ID 1 and names the user of a third. Robolectric hosts it:
 * mvn -B test -Dtest=FingerprintExample -Dfingerprint.fingers=stubs/fingers
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {
	@Test
	public void run() throws Exception {
		FingerprintDevice device = FingerprintDeviceImpl.getInstance();
		device.open(1);
		device.delAllFingers();
		device.enroll(1, -1);
		device.enroll(2, -1);
		int[] status = device.listAllFingersStatus();
		for (int userID = 0; userID < status.length; userID++)
			if (status[userID] == 1)
				System.out.println("user " + userID + " is enrolled");
		// verifyAll returns the matched user ID, and it throws when no stored finger matches.
		System.out.println("the third finger is user " + device.verifyAll(-1));
		device.close();
	}
}
