/*
 * SensorDevice preset to sensor ID -1, whose toString returns a fixed model label rather than
 * sensorName.
 */
package jalderio.ae.biometrics;

public class SagemSensorDevice extends SensorDevice {
	public static int SAGEM_SENSOR_ID = -1;

	public SagemSensorDevice() {
		this.sensorID = SAGEM_SENSOR_ID;
	}

	@Override
	public String toString() {
		return "Sagem MSO 1350";
	}

}
