/*
 * Plain mutable holder for a finger index and a reference data qualifier; the setters store any
 * int as given, with no range check.
 */
package jalderio.ae.biometrics;

public class BIT {
	private int FingerIndex;
	private int ReferenceDataQualifier;

	public int getFingerIndex() {
		return FingerIndex;
	}

	public void setFingerIndex(int fingerIndex) {
		FingerIndex = fingerIndex;
	}

	public int getReferenceDataQualifier() {
		return ReferenceDataQualifier;
	}

	public void setReferenceDataQualifier(int referenceDataQualifier) {
		this.ReferenceDataQualifier = referenceDataQualifier;
	}
}
