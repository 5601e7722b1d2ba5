/*
 * Represents a fingerprint sensor by its integer ID and drives captures through the native
 * middleware wrapper. Template capture makes an FTP_Template stamped with the chosen format and
 * finger index and hands it to the wrapper, while image capture receives an FTP_Image back. Both
 * paths report failure as MiddlewareException, and the shorter overloads use a 10-second timeout.
 */
package jalderio.ae.biometrics;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;

public class SensorDevice {
	int sensorID = 0;
	/**
	 * Returned by toString; only the two-argument constructor replaces this default.
	 */
	String sensorName = "Default Sensor";

	public SensorDevice() {
	}

	public SensorDevice(int sensorId) {
		this.sensorID = sensorId;
	}

	public SensorDevice(int sensorId, String sensorName) {
		this.sensorID = sensorId;
		this.sensorName = sensorName;
	}

	public int getSensorID() {
		return sensorID;
	}

	public void setSensorID(int sensorID) {
		this.sensorID = sensorID;
	}

	public FTP_Template captureAndConvert(FormatType formatType,
			FingerIndexType fingerIndexType, int seconds_TimeOut)
			throws MiddlewareException {
		FTP_Template template = new FTP_Template();
		template.setFormat(formatType.getFormat());
		template.setFingerIndex(fingerIndexType.getIndex());

		try {
			// The wrapper receives the pre-stamped template object; only a negative status counts
			// as failure.
			long status = UAEIDCardLibJavaWrapper.MW_CaptureAndConvert(
					this.getSensorID(), seconds_TimeOut, template);
			if (status < 0)
				throw new MiddlewareException(status);
		} catch (MiddlewareException mex) {
			throw mex;
		} catch (Exception ex) {
			throw new MiddlewareException(ex);
		}
		return template;
	}

	public FTP_Template captureAndConvert(FormatType formatType,
			FingerIndexType fingerIndexType) throws MiddlewareException {
		return captureAndConvert(formatType, fingerIndexType, 10); // default is
																	// 10
																	// seconds
	}

	public FTP_Image captureImage(int fingerIndexType, int seconds_Timeout)
			throws MiddlewareException {
		try {
			FTP_Image image = UAEIDCardLibJavaWrapper.MW_CaptureImage(
					this.getSensorID(), seconds_Timeout, fingerIndexType);
			// A null image is the failure signal, so the error code is taken from the wrapper's
			// last-error status instead.
			if (image == null)
				throw new MiddlewareException(
						UAEIDCardLibJavaWrapper.MW_GetLastErrorStatus());
			return image;
		} catch (MiddlewareException mex) {
			throw mex;
		} catch (Exception ex) {
			throw new MiddlewareException(ex);
		}
	}

	public FTP_Image captureImage(int fingerIndexType)
			throws MiddlewareException {
		return captureImage(fingerIndexType, 10); // default is 10 seconds
	}

	@Override
	public String toString() {
		return sensorName;
	}
}
