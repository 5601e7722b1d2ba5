/*
 * Keeps every card in static maps: connecting an unseen reader name appends five empty containers
 * and returns the new index, while a known name gets its old index back. Keys are stored under
 * (keyFileID << 8) | (keyNumber & 0xff). Reads and writes are checked in a fixed order: a missing
 * file, then a frozen access, then the PIN, then the key, then the range. Freezing only sets flags
 * and no call clears them. Reads and captures report failure through a null result plus
 * MW_GetLastErrorStatus, while the other calls return the status directly.
 */
package jalderio.ae;

import jalderio.ae.biometrics.FTP_Image;
import jalderio.ae.biometrics.FTP_Template;
import jalderio.ae.biometrics.FTP_TemplateType;
import jalderio.ae.containers.FAC;
import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the card middleware's native binding, which can't be had here; it is no part of
 * the toolkit. A card per connected reader is held in memory while the process lives, with an area
 * per container (0 Defense, 1 DrivingLicense, 2 HealthInsurance, 3 Labour, 4 Qualification).
 * A file's FAC asks by its ProtectionLevel for nothing (0), its PIN (1), a key of its key file (2)
 * or both (3). The fingerprint sensor takes the finger from the files that the system properties
 * sensor.minutiae (ISO 19794-2 minutiae triplets) and sensor.image (256 x 400 grey pixels) name;
 * with no such file it fails as a sensor that timed out.
 */
public class UAEIDCardLibJavaWrapper {

	private static class DataFile {
		FAC readAC, updateAC;
		char[] data;
		boolean readFrozen, updateFrozen;
	}

	private static class Area {
		Map<Integer, char[]> keys = new HashMap<>();
		Map<Integer, char[]> pins = new HashMap<>();
		Map<Integer, DataFile> files = new HashMap<>();
	}

	private static final Map<String, Integer> handles = new HashMap<>();

	private static final List<Area[]> cards = new ArrayList<>();

	private static long lastErrorStatus = 0;

	public static synchronized long MW_Connect(String readerName) {
		if (!handles.containsKey(readerName)) {
			handles.put(readerName, cards.size());
			cards.add(new Area[] { new Area(), new Area(), new Area(), new Area(), new Area() });
		}
		return handles.get(readerName);
	}

	public static long MW_GetLastErrorStatus() {
		return lastErrorStatus;
	}

	public static long MW_DefenseCreateKey(long cardHandle, byte keyFileID, byte keyNumber, char[] keyValue) {
		return createKey(cardHandle, 0, keyFileID, keyNumber, keyValue);
	}

	public static long MW_DefenseCreatePIN(long cardHandle, byte pinNumber, char[] pinValue) {
		return createPIN(cardHandle, 0, pinNumber, pinValue);
	}

	public static long MW_DefenseCreateDataFile(long cardHandle, byte fileID, FAC readAC, FAC updateAC, int fileSize) {
		return createDataFile(cardHandle, 0, fileID, readAC, updateAC, fileSize);
	}

	public static long MW_DefenseUpdateBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, char[] data) {
		return updateBinary(cardHandle, 0, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, data);
	}

	public static char[] MW_DefenseReadBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int size) {
		return readBinary(cardHandle, 0, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, size);
	}

	public static long MW_DefenseFreezeAccessConditions(long cardHandle, byte fileID, boolean lockUpdate, boolean lockRead) {
		return freezeAccessConditions(cardHandle, 0, fileID, lockUpdate, lockRead);
	}

	public static long MW_DrivingLicenseCreateKey(long cardHandle, byte keyFileID, byte keyNumber, char[] keyValue) {
		return createKey(cardHandle, 1, keyFileID, keyNumber, keyValue);
	}

	public static long MW_DrivingLicenseCreatePIN(long cardHandle, byte pinNumber, char[] pinValue) {
		return createPIN(cardHandle, 1, pinNumber, pinValue);
	}

	public static long MW_DrivingLicenseCreateDataFile(long cardHandle, byte fileID, FAC readAC, FAC updateAC, int fileSize) {
		return createDataFile(cardHandle, 1, fileID, readAC, updateAC, fileSize);
	}

	public static long MW_DrivingLicenseUpdateBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, char[] data) {
		return updateBinary(cardHandle, 1, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, data);
	}

	public static char[] MW_DrivingLicenseReadBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int size) {
		return readBinary(cardHandle, 1, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, size);
	}

	public static long MW_DrivingLicenseFreezeAccessConditions(long cardHandle, byte fileID, boolean lockUpdate, boolean lockRead) {
		return freezeAccessConditions(cardHandle, 1, fileID, lockUpdate, lockRead);
	}

	public static long MW_HealthInsuranceCreateKey(long cardHandle, byte keyFileID, byte keyNumber, char[] keyValue) {
		return createKey(cardHandle, 2, keyFileID, keyNumber, keyValue);
	}

	public static long MW_HealthInsuranceCreatePIN(long cardHandle, byte pinNumber, char[] pinValue) {
		return createPIN(cardHandle, 2, pinNumber, pinValue);
	}

	public static long MW_HealthInsuranceCreateDataFile(long cardHandle, byte fileID, FAC readAC, FAC updateAC, int fileSize) {
		return createDataFile(cardHandle, 2, fileID, readAC, updateAC, fileSize);
	}

	public static long MW_HealthInsuranceUpdateBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, char[] data) {
		return updateBinary(cardHandle, 2, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, data);
	}

	public static char[] MW_HealthInsuranceReadBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int size) {
		return readBinary(cardHandle, 2, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, size);
	}

	public static long MW_HealthInsuranceFreezeAccessConditions(long cardHandle, byte fileID, boolean lockUpdate, boolean lockRead) {
		return freezeAccessConditions(cardHandle, 2, fileID, lockUpdate, lockRead);
	}

	public static long MW_LabourCreateKey(long cardHandle, byte keyFileID, byte keyNumber, char[] keyValue) {
		return createKey(cardHandle, 3, keyFileID, keyNumber, keyValue);
	}

	public static long MW_LabourCreatePIN(long cardHandle, byte pinNumber, char[] pinValue) {
		return createPIN(cardHandle, 3, pinNumber, pinValue);
	}

	public static long MW_LabourCreateDataFile(long cardHandle, byte fileID, FAC readAC, FAC updateAC, int fileSize) {
		return createDataFile(cardHandle, 3, fileID, readAC, updateAC, fileSize);
	}

	public static long MW_LabourUpdateBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, char[] data) {
		return updateBinary(cardHandle, 3, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, data);
	}

	public static char[] MW_LabourReadBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int size) {
		return readBinary(cardHandle, 3, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, size);
	}

	public static long MW_LabourFreezeAccessConditions(long cardHandle, byte fileID, boolean lockUpdate, boolean lockRead) {
		return freezeAccessConditions(cardHandle, 3, fileID, lockUpdate, lockRead);
	}

	public static long MW_QualificationCreateKey(long cardHandle, byte keyFileID, byte keyNumber, char[] keyValue) {
		return createKey(cardHandle, 4, keyFileID, keyNumber, keyValue);
	}

	public static long MW_QualificationCreatePIN(long cardHandle, byte pinNumber, char[] pinValue) {
		return createPIN(cardHandle, 4, pinNumber, pinValue);
	}

	public static long MW_QualificationCreateDataFile(long cardHandle, byte fileID, FAC readAC, FAC updateAC, int fileSize) {
		return createDataFile(cardHandle, 4, fileID, readAC, updateAC, fileSize);
	}

	public static long MW_QualificationUpdateBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, char[] data) {
		return updateBinary(cardHandle, 4, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, data);
	}

	public static char[] MW_QualificationReadBinary(long cardHandle, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int size) {
		return readBinary(cardHandle, 4, fileID, pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, size);
	}

	public static long MW_QualificationFreezeAccessConditions(long cardHandle, byte fileID, boolean lockUpdate, boolean lockRead) {
		return freezeAccessConditions(cardHandle, 4, fileID, lockUpdate, lockRead);
	}

	private static synchronized Area area(long cardHandle, int container) {
		return cardHandle >= 0 && cardHandle < cards.size() ? cards.get((int) cardHandle)[container] : null;
	}

	private static long createKey(long cardHandle, int container, byte keyFileID, byte keyNumber, char[] keyValue) {
		Area area = area(cardHandle, container);
		if (area == null)
			return ErrorCodes.E_MW_NOT_CONNECTED;
		area.keys.put((keyFileID << 8) | (keyNumber & 0xff), keyValue.clone());
		return 0;
	}

	private static long createPIN(long cardHandle, int container, byte pinNumber, char[] pinValue) {
		Area area = area(cardHandle, container);
		if (area == null)
			return ErrorCodes.E_MW_NOT_CONNECTED;
		area.pins.put((int) pinNumber, pinValue.clone());
		return 0;
	}

	private static long createDataFile(long cardHandle, int container, byte fileID, FAC readAC, FAC updateAC, int fileSize) {
		Area area = area(cardHandle, container);
		if (area == null)
			return ErrorCodes.E_MW_NOT_CONNECTED;
		if (area.files.containsKey((int) fileID))
			return ErrorCodes.E_MW_ALREADY_EXISTS;
		if (fileSize < 0)
			return ErrorCodes.E_MW_OUT_OF_RANGE;
		DataFile file = new DataFile();
		file.readAC = readAC;
		file.updateAC = updateAC;
		file.data = new char[fileSize];
		area.files.put((int) fileID, file);
		return 0;
	}

	/**
	 * The status of an access to a file: its FAC's PIN and key, and the range asked for.
	 */
	private static long check(Area area, DataFile file, FAC fac, boolean frozen, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int length) {
		if (file == null)
			return ErrorCodes.E_MW_NOT_FOUND;
		if (frozen)
			return ErrorCodes.E_MW_ACCESS_FROZEN;
		if ((fac.ProtectionLevel & 1) != 0 && (pinNumber != fac.PinNumber
				|| pinValue == null || !Arrays.equals(area.pins.get((int) pinNumber), pinValue)))
			return ErrorCodes.E_MW_PIN_INCORRECT;
		if ((fac.ProtectionLevel & 2) != 0 && (keyFileID != fac.KeyFile
				|| keyValue == null || !Arrays.equals(area.keys.get((keyFileID << 8) | (keyNumber & 0xff)), keyValue)))
			return ErrorCodes.E_MW_KEY_INCORRECT;
		if (offset < 0 || length < 0 || offset + length > file.data.length)
			return ErrorCodes.E_MW_OUT_OF_RANGE;
		return 0;
	}

	private static long updateBinary(long cardHandle, int container, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, char[] data) {
		Area area = area(cardHandle, container);
		if (area == null)
			return ErrorCodes.E_MW_NOT_CONNECTED;
		DataFile file = area.files.get((int) fileID);
		long status = check(area, file, file == null ? null : file.updateAC, file != null && file.updateFrozen,
				pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, data.length);
		if (status == 0)
			System.arraycopy(data, 0, file.data, offset, data.length);
		return status;
	}

	private static char[] readBinary(long cardHandle, int container, byte fileID, byte pinNumber, char[] pinValue,
			byte keyFileID, byte keyNumber, char[] keyValue, int offset, int size) {
		Area area = area(cardHandle, container);
		if (area == null) {
			lastErrorStatus = ErrorCodes.E_MW_NOT_CONNECTED;
			return null;
		}
		DataFile file = area.files.get((int) fileID);
		lastErrorStatus = check(area, file, file == null ? null : file.readAC, file != null && file.readFrozen,
				pinNumber, pinValue, keyFileID, keyNumber, keyValue, offset, size);
		return lastErrorStatus == 0 ? Arrays.copyOfRange(file.data, offset, offset + size) : null;
	}

	private static long freezeAccessConditions(long cardHandle, int container, byte fileID, boolean lockUpdate, boolean lockRead) {
		Area area = area(cardHandle, container);
		if (area == null)
			return ErrorCodes.E_MW_NOT_CONNECTED;
		DataFile file = area.files.get((int) fileID);
		if (file == null)
			return ErrorCodes.E_MW_NOT_FOUND;
		file.updateFrozen |= lockUpdate;
		file.readFrozen |= lockRead;
		return 0;
	}

	/**
	 * Fills the template with the finger's minutiae, in the format it asks for: DIN V 66400 has
	 * the y coordinates of ISO 19794-2 mirrored.
	 */
	public static long MW_CaptureAndConvert(int sensorID, int seconds_TimeOut, FTP_Template template) {
		char[] minutiae = Utils.ReadAllChars(System.getProperty("sensor.minutiae", ""));
		if (minutiae == null)
			return lastErrorStatus = ErrorCodes.E_SENSOR_TIMEOUT;
		template.setFingerprint(minutiae);
		if (template.getFormat() != FTP_TemplateType.ISO_19794) {
			template.setFormat(FTP_TemplateType.ISO_19794);
			template.inverseY();
		}
		return 0;
	}

	public static FTP_Image MW_CaptureImage(int sensorID, int seconds_Timeout, int fingerIndex) {
		FTP_Image image = FTP_Image.getInstance(System.getProperty("sensor.image", ""), fingerIndex);
		if (image.getPixels() == null) {
			lastErrorStatus = ErrorCodes.E_SENSOR_TIMEOUT;
			return null;
		}
		return image;
	}
}
