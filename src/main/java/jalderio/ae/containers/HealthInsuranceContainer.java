/*
 * Forwards key, PIN, data-file, read, write and freeze requests for the health-insurance area of a
 * card to the native middleware wrapper, on the card handle of the PCSCReader supplied at
 * construction. Utils converts byte arrays to char arrays on the way in and converts read data
 * back to bytes on the way out. Failures surface as MiddlewareException, built from a negative
 * status or, after a null read, from the wrapper's last error.
 */
package jalderio.ae.containers;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.PCSCReader;
import jalderio.ae.utils.Utils;

public class HealthInsuranceContainer {

	/**
	 * The card handle comes from this reader anew on every call, not from a cached value.
	 */
	private PCSCReader reader;

	public HealthInsuranceContainer(PCSCReader reader) {
		this.reader = reader;
	}

	public void createKey(byte keyFileID, byte keyNumber, byte[] keyValue)
			throws MiddlewareException {
		char[] keyVal = Utils.ToCharArray(keyValue);
		long status = UAEIDCardLibJavaWrapper.MW_HealthInsuranceCreateKey(
				reader.getCardHandle(), keyFileID, keyNumber, keyVal);
		// Only values below zero are errors; zero or above counts as success.
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createPin(byte pinNumber, byte[] pinValue)
			throws MiddlewareException {
		char[] pinVal = Utils.ToCharArray(pinValue);
		long status = UAEIDCardLibJavaWrapper.MW_HealthInsuranceCreatePIN(
				reader.getCardHandle(), pinNumber, pinVal);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createDataFile(byte fileID, FAC readAC, FAC updateAC,
			int fileSize) throws MiddlewareException {
		// The two FAC records are handed over as objects along with the file size.
		long status = UAEIDCardLibJavaWrapper
				.MW_HealthInsuranceCreateDataFile(reader.getCardHandle(),
						fileID, readAC, updateAC, fileSize);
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
		// PIN, key file, key number and key value go with each write as well as the data.
		long status = UAEIDCardLibJavaWrapper.MW_HealthInsuranceUpdateBinary(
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

		char[] data = UAEIDCardLibJavaWrapper.MW_HealthInsuranceReadBinary(
				reader.getCardHandle(), fileID, pinNumber, pinVal, keyFileID,
				keyNumber, keyVal, offset, size);
		// Reads return null on failure instead of a status, hence the separate last-error lookup.
		if (data == null) {
			throw new MiddlewareException(
					UAEIDCardLibJavaWrapper.MW_GetLastErrorStatus());
		}
		return Utils.ToByteArray(data);
	}

	public void freezeAccessConditions(byte fileID, boolean lockUpdate,
			boolean lockRead) throws MiddlewareException {
		long status = UAEIDCardLibJavaWrapper
				.MW_HealthInsuranceFreezeAccessConditions(reader
						.getCardHandle(), fileID, lockUpdate, lockRead);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

}
