/*
 * Wraps the native middleware calls that manage the driving-license area of a card, using the card
 * handle of the PCSCReader passed to the constructor. Byte-array inputs are converted to char
 * arrays by Utils before each call, and read results are converted back to bytes. A negative
 * status, or a null read result, becomes a MiddlewareException that carries the wrapper's status
 * code.
 */
package jalderio.ae.containers;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.PCSCReader;
import jalderio.ae.utils.Utils;

public class DrivingLicenseContainer {

	/**
	 * Asked for its card handle on each operation; this class keeps no handle of its own.
	 */
	private PCSCReader reader;

	public DrivingLicenseContainer(PCSCReader reader) {
		this.reader = reader;
	}

	public void createKey(byte keyFileID, byte keyNumber, byte[] keyValue)
			throws MiddlewareException {
		char[] keyVal = Utils.ToCharArray(keyValue);
		long status = UAEIDCardLibJavaWrapper.MW_DrivingLicenseCreateKey(
				reader.getCardHandle(), keyFileID, keyNumber, keyVal);
		// A negative status means failure; any other value lets the method return normally.
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createPin(byte pinNumber, byte[] pinValue)
			throws MiddlewareException {
		char[] pinVal = Utils.ToCharArray(pinValue);
		long status = UAEIDCardLibJavaWrapper.MW_DrivingLicenseCreatePIN(
				reader.getCardHandle(), pinNumber, pinVal);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createDataFile(byte fileID, FAC readAC, FAC updateAC,
			int fileSize) throws MiddlewareException {
		// readAC and updateAC are passed through unchanged, together with the requested file size.
		long status = UAEIDCardLibJavaWrapper.MW_DrivingLicenseCreateDataFile(
				reader.getCardHandle(), fileID, readAC, updateAC, fileSize);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void updateData(byte fileID, byte pinNumber, byte[] pinValue,
			byte keyFileID, byte keyNumber, byte[] keyValue, int offset,
			byte[] data) throws MiddlewareException {
		char[] keyVal = Utils.ToCharArray(keyValue);
		char[] pinVal = Utils.ToCharArray(pinValue);
		char[] dataVal = Utils.ToCharArray(data);
		// Each write carries the PIN and the key file and number alongside the data and its
		// offset.
		long status = UAEIDCardLibJavaWrapper.MW_DrivingLicenseUpdateBinary(
				reader.getCardHandle(), fileID, pinNumber, pinVal, keyFileID,
				keyNumber, keyVal, offset, dataVal);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public byte[] readData(byte fileID, byte pinNumber, byte[] pinValue,
			byte keyFileID, byte keyNumber, byte[] keyValue, int offset,
			int size) throws MiddlewareException {
		char[] keyVal = Utils.ToCharArray(keyValue);
		char[] pinVal = Utils.ToCharArray(pinValue);

		char[] data = UAEIDCardLibJavaWrapper.MW_DrivingLicenseReadBinary(
				reader.getCardHandle(), fileID, pinNumber, pinVal, keyFileID,
				keyNumber, keyVal, offset, size);
		// Null marks a failed read; the status is then taken from the wrapper's last-error call.
		if (data == null) {
			throw new MiddlewareException(
					UAEIDCardLibJavaWrapper.MW_GetLastErrorStatus());
		}
		return Utils.ToByteArray(data);
	}

	public void freezeAccessConditions(byte fileID, boolean lockUpdate,
			boolean lockRead) throws MiddlewareException {
		long status = UAEIDCardLibJavaWrapper
				.MW_DrivingLicenseFreezeAccessConditions(reader.getCardHandle(),
						fileID, lockUpdate, lockRead);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}
}
