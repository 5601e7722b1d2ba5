/*
 * Sends card operations for the labour area through the native middleware wrapper, each time using
 * the card handle of the PCSCReader given to the constructor. Byte-array keys, PINs and data are
 * turned into char arrays by Utils, and read results are turned back into bytes. Any negative
 * status, or a null read result, is raised as MiddlewareException.
 */
package jalderio.ae.containers;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.PCSCReader;
import jalderio.ae.utils.Utils;

public class LabourContainer {

	/**
	 * Every method reads the card handle from this reader at call time; none is stored here.
	 */
	private PCSCReader reader;

	public LabourContainer(PCSCReader reader) {
		this.reader = reader;
	}

	public void createKey(byte keyFileID, byte keyNumber, byte[] keyValue)
			throws MiddlewareException {
		char[] keyVal = Utils.ToCharArray(keyValue);
		long status = UAEIDCardLibJavaWrapper.MW_LabourCreateKey(reader
				.getCardHandle(), keyFileID, keyNumber, keyVal);
		// A status below zero is the only failure case; anything else returns normally.
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createPin(byte pinNumber, byte[] pinValue)
			throws MiddlewareException {
		char[] pinVal = Utils.ToCharArray(pinValue);
		long status = UAEIDCardLibJavaWrapper.MW_LabourCreatePIN(reader
				.getCardHandle(), pinNumber, pinVal);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createDataFile(byte fileID, FAC readAC, FAC updateAC,
			int fileSize) throws MiddlewareException {
		// The read and update access records are passed unchanged, with the file size.
		long status = UAEIDCardLibJavaWrapper.MW_LabourCreateDataFile(reader
				.getCardHandle(), fileID, readAC, updateAC, fileSize);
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
		// Writes include the PIN and key details together with the data and its offset.
		long status = UAEIDCardLibJavaWrapper.MW_LabourUpdateBinary(reader
				.getCardHandle(), fileID, pinNumber, pinVal, keyFileID,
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

		char[] data = UAEIDCardLibJavaWrapper.MW_LabourReadBinary(reader
				.getCardHandle(), fileID, pinNumber, pinVal, keyFileID,
				keyNumber, keyVal, offset, size);
		// A null read result means failure, so the code is taken from the wrapper's last-error
		// status.
		if (data == null) {
			throw new MiddlewareException(
					UAEIDCardLibJavaWrapper.MW_GetLastErrorStatus());
		}
		return Utils.ToByteArray(data);
	}

	public void freezeAccessConditions(byte fileID, boolean lockUpdate,
			boolean lockRead) throws MiddlewareException {
		long status = UAEIDCardLibJavaWrapper
				.MW_LabourFreezeAccessConditions(reader.getCardHandle(), fileID,
						lockUpdate, lockRead);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

}
