/*
 * Drives a fingerprint reader through one shared instance that, at open time, binds to one of two
 * native interfaces. Logical ID 0 uses FingerPrintInterface and ID 1 uses IsoFingerPrintInterface,
 * and openLogicalID steers every later call. A negative native result is turned into an exception
 * by throwsExceptionByErrorResult, but capture failures are folded into a result code instead.
 * Capture runs through waitForFingerprintBody, either on the caller's thread or on a
 * ListenForFingerprintThread, and leaves its outcome in the shared operationResult field. The
 * isRun and isWaiting flags inherited from AbstractDevice are set under the object lock before
 * long native waits and cleared after them.
 */
package com.meltatia.sdk.fingerprint.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.jniinterface.FingerPrintInterface;
import com.meltatia.jniinterface.IsoFingerPrintInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.ByteConvert2;
import com.meltatia.sdk.util.Debug;

public class FingerprintDeviceImpl extends AbstractDevice implements FingerprintDevice {
	/**
	 * Set by open() before the native call, so a failed open(1) still leaves it at 1. close() does
	 * not reset it, and its default of 0 selects the FingerPrintInterface path.
	 */
	private int openLogicalID;

	/**
	 * Created on the first getInstance() call and returned unchanged by every later call.
	 */
	private static FingerprintDevice instance;
	

	/**
	 * Protected, so callers obtain the object through getInstance() or through a subclass.
	 */
	protected FingerprintDeviceImpl() {
	}

	public static FingerprintDevice getInstance() {
		if (instance == null) {
			instance = new FingerprintDeviceImpl();
		}
		return instance;
	}

	@Override
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<fingerprint cancelRequest");
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		int result = -999;
		// Cancels on whichever native interface the last open() selected.
		if (openLogicalID == 0) 
			result = FingerPrintInterface.cancel();
		 else if (openLogicalID == 1) 
			result = IsoFingerPrintInterface.cancel();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint cancelRequest>>>>>");
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<fingerprint close");
		checkNotOpened();
		// An operation still marked as running is cancelled before the device is closed.
		if (this.isRun) {
			cancelRequest();
		}

		// The flags are cleared before the native close, so the object counts as closed even if
		// that call then fails and throws.
		isOpened = false;
		isWaiting = false;
		isRun = false;
		int result = -999;
		if (openLogicalID == 0) 
			result = FingerPrintInterface.close();
		 else if (openLogicalID == 1) 
			result = IsoFingerPrintInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint close>>>>>");
		
	}
	/**
	 * 打开设备，默认只能打开normal_purpose设备
	 */
	@Override
	public void open() throws DeviceException {
		// Delegates to logical ID 0, the FingerPrintInterface path.
		open(0);

	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<fingerprint open");
		checkOpened();
		// If logicalID is neither 0 nor 1, result stays -999 and, being negative, takes the error
		// path: open(2) throws and leaves isOpened false.
		int result = -999;
		if (logicalID == 0) {
			openLogicalID = logicalID;
			result = FingerPrintInterface.open();
		}else if(logicalID == 1) { 
			openLogicalID = logicalID;
			result = IsoFingerPrintInterface.open();
		}

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentID = 0;
		}
		Debug.debug("fingerprint open>>>>>");
	}

	@Override
	public synchronized int match(Fingerprint fingerprint1, Fingerprint fingerprint2) throws DeviceException {
		Debug.debug("<<<<<fingerprint match");
		checkNotOpened();
		checkPending();
		checkNull(fingerprint1);
		checkNull(fingerprint2);
		int result = -999;
		if (openLogicalID == 0) {
			// Each length is read from its feature array, so both fingerprints must carry a
			// non-null feature.
			result = FingerPrintInterface.match(fingerprint1.getFeature(), fingerprint1.getFeature().length,
					fingerprint2.getFeature(), fingerprint2.getFeature().length);
		}else if (openLogicalID == 1) {
			result = IsoFingerPrintInterface.match(fingerprint1.getFeature(), fingerprint1.getFeature().length,
					fingerprint2.getFeature(), fingerprint2.getFeature().length);
		}	
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint match>>>>>");
		// A non-negative native value is returned to the caller unchanged.
		return result;
	}

	@Override
	public FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint waitForFingerprint");
		// State checks and flag updates happen under the lock, but the capture runs outside it, so
		// the synchronized close() can still take the lock and cancel a capture that is blocking.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			this.checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true;
		}

		waitForFingerprintBody(timeout);
		// Read while the flags still bar another capture from replacing the shared field.
		FingerprintOperationResult result = operationResult;

		// The body catches every DeviceException, so the flags are always reached and cleared
		// here.
		isWaiting = false;
		isRun = false;
		Debug.debug("fingerprint waitForFingerprint>>>>>");
		return result;
	}

	@Override
	public synchronized void listenForFingerprint(OperationListener listener, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint listenForFingerprint");
		checkNotOpened();
		checkPending();
		this.checkNull(listener);
		this.checkAndTransferTimeout(timeout);

		isRun = true;
		isWaiting = true;

		// Returns at once, and the thread reports through the listener and then clears the flags.
		new ListenForFingerprintThread(listener, timeout).start();
		Debug.debug("fingerprint listenForFingerprint>>>>>");
	}

	/**
	 * Runs one capture off the caller's thread and hands the outcome to the listener.
	 */
	private class ListenForFingerprintThread extends Thread {
		OperationListener listener;
		int timeout;

		public ListenForFingerprintThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			waitForFingerprintBody(this.timeout);
			// The shared field is read right after the body, so handleResult receives this
			// capture's outcome, and the flags are cleared only after the listener has been
			// called.
			handleResult(this.listener, operationResult);
			isRun = false;
			isWaiting = false;
		}

	}

	/**
	 * Replaced at the start of each capture and read by whichever caller started that capture.
	 */
	private FingerprintOperationResultImpl operationResult;

	private void waitForFingerprintBody(int timeout) {
		Debug.debug("<<<<<fingerprint waitForFingerprintBody");
		// A new object is created on each call, so a result a previous caller already holds is not
		// changed by this capture.
		operationResult = new FingerprintOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			checkNotWaiting();
			
            byte[] fingerprintFeature = null;
            Bitmap fingerprintBitmap = null;
			// The feature is taken first, with the caller's timeout, and the image after it,
			// without a timeout.
			if (openLogicalID == 0) {
				Debug.debug("<<<<<fingerprint waitForFingerprintBody  getFeature");
				fingerprintFeature = getFeature(timeout);
				Debug.debug("fingerprint waitForFingerprintBody  getFeature>>>>>");
				fingerprintBitmap = getImage();
			}else if(openLogicalID == 1) {
				Debug.debug("<<<<<fingerprint waitForFingerprintBody  getIsoFeature");
				fingerprintFeature = getIsoFeature(timeout, 0);
				Debug.debug("fingerprint waitForFingerprintBody  getIsoFeature>>>>>");
				fingerprintBitmap =  getIsoImage(0);
			}

			Fingerprint fingerprint = new Fingerprint();
			fingerprint.setFeature(fingerprintFeature);
			fingerprint.setImage(fingerprintBitmap);
			operationResult.setFingerprint(fingerprint);
			// Code 1 marks success, and the failure codes 2, -4 and -3 come from
			// dealWithDeviceException.
			operationResult.setResultCode(1);

		} catch (DeviceException e) {
			e.printStackTrace();
			// Nothing is rethrown: the failure shows up only in the result code, so callers must
			// inspect it.
			dealWithDeviceException(e);
		}
		Debug.debug("fingerprint waitForFingerprintBody>>>>>");
	}


	private Bitmap getImage() throws DeviceException {
        Bitmap bitmap = null;
        // The 102400-byte buffer receives the image, and the native call reports the length, width
        // and height through the one-element arrays.
        byte[] imgBuffer = new byte[100 * 1024];
        int[] resultImgBufferLength = new int[1];
        int[] resultImgWidth = new int[1];
        int[] resultImgHeight = new int[1];

        int result = FingerPrintInterface.getLastImage(imgBuffer, imgBuffer.length, resultImgBufferLength, resultImgWidth, resultImgHeight);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }else {
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	opts.outWidth = resultImgWidth[0];
        	opts.outHeight = resultImgHeight[0];
        	// Only the reported byte count is decoded, and BitmapFactory returns null if those
        	// bytes are not a decodable image.
        	bitmap = BitmapFactory.decodeByteArray(imgBuffer, 0, resultImgBufferLength[0], opts);
        }
        return bitmap;
    }
	
	private byte[] getFeature(int timeout) throws DeviceException {
		// The feature buffer holds at most 4096 bytes, and the native call writes the actual
		// length into resultFeaLength[0], which is then passed to subByteArray.
		int nFeaLength = 4096;
		int[] resultFeaLength = new int[1];
		byte arryFea[] = new byte[nFeaLength];

		int result = FingerPrintInterface.getFea(arryFea, nFeaLength, resultFeaLength, timeout);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return ByteConvert2.subByteArray(arryFea, resultFeaLength[0]);
	}
	
	/**
	 * Maps the code of a device exception to the result code of the operation.
	 */
	private void dealWithDeviceException(DeviceException e) {
		// A DeviceException with code -3 yields result code -4 and a timeout yields 2. Every other
		// code yields -3.
		switch (e.getCode()) {
		case DeviceException.TIMEOUT:
			operationResult.setResultCode(2);
			break;
		case -3:
			operationResult.setResultCode(-4);
			break;
		default:
			operationResult.setResultCode(-3);
			break;
		}
	}
	
	public final void checkOpenedDevice() throws DeviceException {
		// Throws WRONG_STATE while logical ID 0 is selected, so the operations below that call it
		// run only on a device opened with ID 1.
		if (this.openLogicalID == 0)
			throw new DeviceException(DeviceException.WRONG_STATE);
	}
	
	@Override
	public int enroll(int userID, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint enroll");
		// Uses the same pattern as waitForFingerprint: the state is checked and marked busy under
		// the lock, and the native enrollment blocks outside it.
		synchronized (this) {
			checkNotOpened();
			checkOpenedDevice();
			checkPending();
			this.checkNull(userID);
			this.checkNull(timeout);
			isRun = true;
			isWaiting = true;
		}
		
		int result = IsoFingerPrintInterface.enroll(userID, timeout);
		
		// The flags are cleared before the error check, so a failed enrollment, which throws
		// below, does not leave the device marked busy.
		isWaiting = false;
		isRun = false;
		
		if (result < 0) {
			throwsExceptionByErrorResult(result); 
		}
		Debug.debug("fingerprint enroll>>>>>");
		return result;
	}

	@Override
	public int verifyAll(int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAll");
		synchronized (this) {
			checkNotOpened();
			checkOpenedDevice();
			checkPending();
			this.checkNull(timeout);
			isRun = true;
			isWaiting = true;
		}
		
		// Blocks outside the lock, and the flags are released before any error is thrown.
		int result = IsoFingerPrintInterface.verifyAll(timeout);
		
		isWaiting = false;
		isRun = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint verifyAll>>>>>");
		return result;
	}

	@Override
	public int delAllFingers() throws DeviceException {
		Debug.debug("<<<<<fingerprint delAllFingers");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		int result = IsoFingerPrintInterface.delAllFingers();
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint delAllFingers>>>>>");
		return result;
	}

	@Override
	public int delFinger(int userID) throws DeviceException {
		Debug.debug("<<<<<fingerprint delFinger");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		this.checkNull(userID);
		int result = IsoFingerPrintInterface.delFinger(userID);
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint delFinger>>>>>");
		return result;
	}

	@Override
	public int verifyAgainstUserId(int userID, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAgainstUserId");
		synchronized (this) {
			checkNotOpened();
			checkOpenedDevice();
			checkPending();
			this.checkNull(userID);
			this.checkNull(timeout);
			isRun = true;
			isWaiting = true;
		}
		
		// Blocks outside the lock, and the flags are cleared before the result is checked, as in
		// enroll.
		int result = IsoFingerPrintInterface.verifyAgainstUserId(userID, timeout);
		
		isWaiting = false;
		isRun = false;
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint verifyAgainstUserId>>>>>");
		return result;
	}

	@Override
	public int verifyAgainstFingerprint(Fingerprint fingerprint, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAgainstFingerprint");
		synchronized (this) {
			checkNotOpened();
			checkOpenedDevice();
			checkPending();
			this.checkNull(fingerprint);
			this.checkNull(timeout);
			isRun = true;
			isWaiting = true;
		}
		
		// The fingerprint was passed to checkNull inside the lock before its feature is read here.
		int result = IsoFingerPrintInterface.verifyAgainstFeature(fingerprint.getFeature(), timeout);
		
		isWaiting = false;
		isRun = false;
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint verifyAgainstFingerprint>>>>>");
		return result;
	}

	@Override
	public int[] listAllFingersStatus() throws DeviceException {
		Debug.debug("<<<<<fingerprint listAllFingersStatus");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		// The status array has a fixed 100 entries, is filled by the native call and is returned
		// whole whatever non-negative value the call reports.
		int[] fingerExist = new int[100];
		int result = IsoFingerPrintInterface.listAllFingersStatus(fingerExist);
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		
		Debug.debug("fingerprint listAllFingersStatus>>>>>");
		return fingerExist;
	}

	@Override
	public int storeFeature(int userID, Fingerprint fingerprint) throws DeviceException {
		Debug.debug("<<<<<fingerprint storeFeature");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		this.checkNull(userID);
		this.checkNull(fingerprint);
		int result = IsoFingerPrintInterface.storeFeature(userID,fingerprint.getFeature());
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("fingerprint storeFeature>>>>>");
		return result;
	}
	
	private Bitmap getIsoImage(int type) throws DeviceException{
		Debug.debug("<<<<<fingerprint getIsoImage");
		Bitmap bitmap = null;
		byte[] pImgBuffer = new byte[100 * 1024];
		// The dimensions are fixed at 128 by 128 rather than reported by the native call. The
		// whole 102400-byte buffer, not a reported length, goes to the decoder.
		int pImgWidth = 128;
		int pImgHeight = 128;
		int result = IsoFingerPrintInterface.getImage(pImgBuffer, pImgWidth,pImgHeight, type);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = pImgWidth;
			opts.outHeight = pImgHeight;
			bitmap = BitmapFactory.decodeByteArray(pImgBuffer, 0, pImgBuffer.length, opts);
		}
		Debug.debug("fingerprint getIsoImage>>>>>");
		return bitmap;
			
	}

	private byte[] getIsoFeature(int timeout, int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getIsoFeature");
		// Unlike getFeature, the native call returns the feature length itself. A return of 512
		// passes 512 to subByteArray, and the buffer holds at most 8192 bytes.
		byte arryFea[] = new byte[8192];

		int result = IsoFingerPrintInterface.getFeaExt(arryFea, timeout, type);
		
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		byte[] isoFingerprintFeature = ByteConvert2.subByteArray(arryFea, result);
		
		Debug.debug("fingerprint getIsoFeature , getFeaExt result = "+result+">>>>>");
		return isoFingerprintFeature;
	}

	@Override
	public Fingerprint getFingerprint(int userID, int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getFingerprint for userID, type");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		checkNull(userID);
		checkNull(type);
		Fingerprint fingerprint = new Fingerprint();
		// Passes -1 as the timeout and the caller's type as the format selector.
		byte[] arryFea = getIsoFeature(-1, type);
		fingerprint.setFeature(arryFea);
		
		// The image is fetched after the feature, with the same type.
		Bitmap bitmap = getIsoImage(type);
		fingerprint.setImage(bitmap);
		
		Debug.debug("fingerprint getFingerprint for userID, type>>>>>");
		return fingerprint;
	}

	@Override
	public Fingerprint getFingerprint(int type) throws DeviceException {
		Debug.debug("<<<<<fingerprint getFingerprint for type");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		checkNull(type);
		Fingerprint fingerprint = new Fingerprint();
		// Follows the same order as the overload above: the feature with timeout -1, then the
		// image of the same type.
		byte[] arryFea = getIsoFeature(-1, type);
		fingerprint.setFeature(arryFea);
		
		Bitmap bitmap = getIsoImage(type);
		fingerprint.setImage(bitmap);
		
		Debug.debug("fingerprint getFingerprint for type>>>>>");
		return fingerprint;
	}
	
	@Override
	public int convertFormat(Fingerprint fingerprintIn, int typeIn, Fingerprint fingerprintOut,
			int typeOut) throws DeviceException {
		Debug.debug("<<<<<fingerprint convertFormat");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		this.checkNull(fingerprintIn);
		this.checkNull(typeIn);
		this.checkNull(fingerprintOut);
		this.checkNull(typeOut);
		
		// The output fingerprint's current feature array is handed to the native converter
		// alongside the input's, and a non-negative result is returned.
		int result = IsoFingerPrintInterface.convertFormat(fingerprintIn.getFeature(), typeIn, fingerprintOut.getFeature(), typeOut);
		
         if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
        Debug.debug("fingerprint convertFormat>>>>>");
		return result;
	}

	@Override
	public int getId() throws DeviceException {
		Debug.debug("<<<<<fingerprint getId");
		checkNotOpened();
		checkOpenedDevice();
		checkPending();
		// A non-negative native value is returned unchanged.
		int result = IsoFingerPrintInterface.getId();
		
        if (result < 0) {
			throwsExceptionByErrorResult(result);
		} 
        Debug.debug("fingerprint getId>>>>>");
		return result;
	}

}
