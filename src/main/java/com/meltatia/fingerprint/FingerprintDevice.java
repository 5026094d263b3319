/*
 * The contract of a fingerprint sensor: open one backend, run capture, match and store calls on
 * it, then close. Blocking calls return their result, listenForFingerprint hands it to a listener
 * on another thread, and cancelRequest ends a pending request. Failures throw DeviceException.
 */
package com.meltatia.fingerprint;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

/**
 * A fingerprint sensor. Logical ID 0 is the default backend; the store and the calls from enroll
 * on need logical ID 1.
 */
public interface FingerprintDevice {
	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	int match(Fingerprint fingerprint1, Fingerprint fingerprint2) throws DeviceException;

	/**
	 * A timeout of -1 waits without limit, and a timeout below -1 throws -5.
	 */
	FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException;

	void listenForFingerprint(OperationListener listener, int timeout) throws DeviceException;

	int enroll(int userID, int timeout) throws DeviceException;

	/**
	 * Returns the matched user ID rather than a score.
	 */
	int verifyAll(int timeout) throws DeviceException;

	int delAllFingers() throws DeviceException;

	int delFinger(int userID) throws DeviceException;

	int verifyAgainstUserId(int userID, int timeout) throws DeviceException;

	int verifyAgainstFingerprint(Fingerprint fingerprint, int timeout) throws DeviceException;

	/**
	 * The index is the user ID, and a 1 marks an enrolled slot.
	 */
	int[] listAllFingersStatus() throws DeviceException;

	int storeFeature(int userID, Fingerprint fingerprint) throws DeviceException;

	Fingerprint getFingerprint(int userID, int type) throws DeviceException;

	Fingerprint getFingerprint(int type) throws DeviceException;

	int convertFormat(Fingerprint fingerprintIn, int typeIn, Fingerprint fingerprintOut, int typeOut)
			throws DeviceException;

	int getId() throws DeviceException;
}
