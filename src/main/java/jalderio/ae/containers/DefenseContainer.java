/*
 * Runs file-system operations for the defense area of a card through the native middleware
 * wrapper, always on the card handle of the PCSCReader given at construction. Keys, PINs and data
 * arrive as bytes and go to the wrapper as char arrays through Utils, while read data comes back
 * converted to bytes. Each call reports failure as MiddlewareException, raised from a negative
 * status or, for reads, from a null result.
 */
package jalderio.ae.containers;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.PCSCReader;
import jalderio.ae.utils.Utils;

public class DefenseContainer {

	/**
	 * Its card handle is fetched again on every call rather than stored here.
	 */
	private PCSCReader reader;

	public DefenseContainer(PCSCReader reader) {
		this.reader = reader;
	}

	public void createKey(byte keyFileID, byte keyNumber, byte[] keyValue)
			throws MiddlewareException {
		char[] keyVal = Utils.ToCharArray(keyValue);
		long status = UAEIDCardLibJavaWrapper.MW_DefenseCreateKey(
				reader.getCardHandle(), keyFileID, keyNumber, keyVal);
		// Only a negative status is an error; zero and positive values pass as success.
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createPin(byte pinNumber, byte[] pinValue)
			throws MiddlewareException {
		char[] pinVal = Utils.ToCharArray(pinValue);
		long status = UAEIDCardLibJavaWrapper.MW_DefenseCreatePIN(
				reader.getCardHandle(), pinNumber, pinVal);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

	public void createDataFile(byte fileID, FAC readAC, FAC updateAC,
			int fileSize) throws MiddlewareException {
		// Both access-condition records go to the wrapper whole, along with the file size.
		long status = UAEIDCardLibJavaWrapper.MW_DefenseCreateDataFile(reader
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
		// The PIN and key travel with every write, together with the data and its offset.
		long status = UAEIDCardLibJavaWrapper.MW_DefenseUpdateBinary(reader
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

		char[] data = UAEIDCardLibJavaWrapper.MW_DefenseReadBinary(reader
				.getCardHandle(), fileID, pinNumber, pinVal, keyFileID,
				keyNumber, keyVal, offset, size);
		// A read signals failure with null rather than with a status, so the code comes from the
		// wrapper's last error.
		if (data == null) {
			throw new MiddlewareException(
					UAEIDCardLibJavaWrapper.MW_GetLastErrorStatus());
		}
		return Utils.ToByteArray(data);
	}

	public void freezeAccessConditions(byte fileID, boolean lockUpdate,
			boolean lockRead) throws MiddlewareException {
		long status = UAEIDCardLibJavaWrapper
				.MW_DefenseFreezeAccessConditions(reader.getCardHandle(),
						fileID, lockUpdate, lockRead);
		if (status < 0) {
			throw new MiddlewareException(status);
		}
	}

}
