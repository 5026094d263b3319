/*
 * Adds to the result code the Fingerprint that a capture request produced.
 */
package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

public interface FingerprintOperationResult extends OperationResult {
	Fingerprint getFingerprint();
}
