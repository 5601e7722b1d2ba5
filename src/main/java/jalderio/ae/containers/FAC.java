package jalderio.ae.containers;

public class FAC {
	public byte ProtectionLevel = 0;
	public byte KeyFile = 0;
	public byte PinNumber = 0;

	public FAC() {
	}
}
