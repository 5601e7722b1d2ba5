/*
 * Mutable wrapper for a format code; its two shared instances hold 0 and 1, the same values as
 * FTP_TemplateType.
 */
package jalderio.ae.biometrics;

public class FormatType {

	int format = 0;

	public FormatType(int format) {
		this.format = format;
	}

	public static FormatType ISO_19794_CS = new FormatType(0);
	public static FormatType DINV_66400 = new FormatType(1);

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

}
