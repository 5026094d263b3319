/*
 * A settable FingerprintOperationResult. The code starts at 0 and the fingerprint at null until
 * the setters run, so a result with only its code set gives null from getFingerprint.
 */
package com.meltatia.sdk.fingerprint.impl;

import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintOperationResult;

public class FingerprintOperationResultImpl implements FingerprintOperationResult {
	private int resultCode;
	private Fingerprint fingerprint;

	@Override
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public Fingerprint getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}
}
