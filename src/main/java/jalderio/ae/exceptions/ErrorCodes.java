package jalderio.ae.exceptions;

/**
 * Status codes of the toolkit; every failure is below 0.
 */
public class ErrorCodes {
	public static final long E_UNEXPECTED_EXCEPTION = -1;
	public static final long E_INVALID_ARGUMENT_VALUE = -2;

	// readers and card
	public static final long E_NO_PCSC_READERS = -100;
	public static final long E_NO_CARDS_PRESENT = -101;
	public static final long E_WEB_COMPONENT_NOT_INITIALIZED = -102;
	public static final long E_SELECT_APPLICATION_FAILED = -103;

	// ID application
	public static final long E_ERROR_RETRIEVING_PUBLIC_DATA = -200;
	public static final long E_ID_APPLICATION_BLOCKED = -201;
	public static final long E_ID_APPLICATION_VERIFY_CIPHERED_PIN = -202;
	public static final long E_ID_APPLICATION_VERIFY_CIPHERED_PIN_UNKNOWN = -203;

	// PKI application and its secure channel
	public static final long E_PKI_CERTIFICATES_NOT_READ = -300;
	public static final long E_PKI_MUTUAL_AUTHENTICATION_FAILED = -301;
	public static final long E_PKI_SM_MAC_INVALID = -302;
	public static final long E_PKI_PIN_BLOCKED = -303;
	public static final long E_PKI_SIGNATURE_FAILED = -304;
	/** A wrong PIN: the code is this value less the tries left, e.g. -312 with 2 tries left. */
	public static final long E_PKI_PIN_INCORRECT = -310;

	// middleware containers and sensor
	public static final long E_MW_NOT_CONNECTED = -400;
	public static final long E_MW_NOT_FOUND = -401;
	public static final long E_MW_ALREADY_EXISTS = -402;
	public static final long E_MW_OUT_OF_RANGE = -403;
	public static final long E_MW_PIN_INCORRECT = -404;
	public static final long E_MW_KEY_INCORRECT = -405;
	public static final long E_MW_ACCESS_FROZEN = -406;
	public static final long E_SENSOR_TIMEOUT = -500;
}
