/*
 * Integer format codes compared with FTP_Template's Format; inverseY switches a template between
 * these two values.
 */
package jalderio.ae.biometrics;

public class FTP_TemplateType {
	public static int ISO_19794 = 0;
	public static int DINV_66400 = 1;
}
