/*
 * Holds a fingerprint template as a flat char array of three-value minutia records, plus a format
 * code and a finger index. getInstance loads the array from a file. prepareDataForOncardMatching
 * keeps only the low six bits of each record's third value, mirrors y for ISO data and sorts the
 * records by that third value. It then returns at most 168 chars behind a four-char header.
 * inverseY and orderMinutiae work in place, so preparing the data also changes this template's own
 * array and, for ISO input, its Format.
 */
package jalderio.ae.biometrics;

import jalderio.ae.utils.Utils;

import java.util.Arrays;

public class FTP_Template {
	int FingerIndex;
	int Format;
	char[] Fingerprint;

	public int getFingerIndex() {
		return FingerIndex;
	}

	public void setFingerIndex(int fingerIndex) {
		FingerIndex = fingerIndex;
	}

	public char[] getFingerprint() {
		return Fingerprint;
	}

	public void setFingerprint(char[] fingerprint) {
		Fingerprint = fingerprint;
	}

	public int getFormat() {
		return Format;
	}

	public void setFormat(int format) {
		Format = format;
	}

	public static FTP_Template getInstance(String path, int format,
			int fingerIndex) {
		FTP_Template Template = new FTP_Template();
		Template.setFingerIndex(fingerIndex);
		Template.setFormat(format);
		Template.setFingerprint(Utils.ReadAllChars(path));
		return Template;
	}

	// Mirrors the y coordinate of every minutia and toggles the format
	public void inverseY() {
		for (int i = 0; i < Fingerprint.length; i += 3) {
			// Applying the mirror twice restores the value: for example, y = 40 becomes 255 - 40 =
			// 215 and then goes back to 40.
			Fingerprint[i + 1] = (char) (255 - Fingerprint[i + 1]);
		}
		setFormat(1 - getFormat());
	}

	public char[] prepareDataForOncardMatching() {

		for (int i = 0; i < Fingerprint.length; i += 3) {
			// Example: a third value of 197 becomes 197 & 63 = 5, so the sort below compares only
			// these six bits.
			int cQ = Fingerprint[i + 2];
			cQ &= 63; // keep only the lower 6 bits
			Fingerprint[i + 2] = (char) cQ;
		}

		if (Format == FTP_TemplateType.ISO_19794)
		{
			inverseY();
			orderMinutiae();
		}
		else
		{
			orderMinutiae();
		}
		// Works on a copy so that the truncation below never shortens the template's own array.
		char[] nf = Arrays.copyOf(Fingerprint, Fingerprint.length);

		// 168 chars is 56 records; the records are sorted in ascending order, so those with the
		// largest third values are dropped.
		if (Fingerprint.length > 168)
			nf = Arrays.copyOf(nf, 168);

		// The last header char is the payload length: for example, 30 records give 90, for a
		// 94-char result.
		char[] prefixData = new char[] { '_', '.', (char) 129,
				(char) (nf.length) };

		char[] data = new char[nf.length + 4];

		for (int i = 0; i < 4; i++)
			data[i] = prefixData[i];

		for (int i = 0; i < nf.length; i++)
			data[i + 4] = nf[i];

		return data;
	}

	// Selection sort of the minutiae triplets by their third byte
	public void orderMinutiae() {
		int NumberOfMinutiae;
		int i=-1, j=-1, k=-1;
		// Integer division ignores one or two trailing chars when the length is not a multiple of
		// three.
		NumberOfMinutiae = Fingerprint.length/3;
		for (i = 0; i < NumberOfMinutiae - 1; i++)
		{
				k=i;
				// The strict comparison keeps the earliest of equal values as the minimum,
				// although the swap can still reorder equal records.
				for (j = i + 1; j < NumberOfMinutiae; j++)
					if (Fingerprint[k * 3 + 2] > Fingerprint[j * 3 + 2])
						k = j;
				if (k != i)
				{
						char x, y, a;
						x = Fingerprint[i * 3 + 0];
						y = Fingerprint[i * 3 + 1];
						a = Fingerprint[i * 3 + 2];

						Fingerprint[i * 3 + 0] = Fingerprint[k * 3 + 0];
						Fingerprint[i * 3 + 1] = Fingerprint[k * 3 + 1];
						Fingerprint[i * 3 + 2] = Fingerprint[k * 3 + 2];

						Fingerprint[k * 3 + 0] = x;
						Fingerprint[k * 3 + 1] = y;
						Fingerprint[k * 3 + 2] = a;
				}
				k =-1;
		}
	}
}
