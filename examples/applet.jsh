// What a web page's script does with the applet. Run it with the card stand-in in the reader:
//   jshell --class-path target/classes examples/applet.jsh
import jalderio.jio.webcomponents.ZFApplet;

ZFApplet applet = new ZFApplet();
System.out.println("Applet version: " + applet.GetAppletVersion());
System.out.println("Initialize: \"" + applet.Initialize() + "\"");
System.out.println("Card version: " + applet.GetCardVersion());
System.out.println("Card serial number: " + applet.GetCardSerialNumber());
System.out.println("Chip serial number: " + applet.GetChipSerialNumber());
System.out.println("Issuer serial number: " + applet.GetIssuerSerialNumber());
System.out.println("Issuer reference number: " + applet.GetIssuerReferenceNumber());
System.out.println("CPLC 0101: " + applet.GetCPLC0101());
System.out.println("CPLC 9F7F: " + applet.GetCPLC9F7F());

System.out.println("ReadPublicData: \"" + applet.ReadPublicData(true, true, true, true, true, true) + "\"");
System.out.println("EF_IDN_CN: " + applet.GetEF_IDN_CN());
System.out.println("EF_Photography: " + applet.GetEF_Photography());
System.out.println("EF_NonModifiableData: " + applet.GetEF_NonModifiableData());
System.out.println("EF_ModifiableData: " + applet.GetEF_ModifiableData());
System.out.println("EF_HolderSignatureImage: " + applet.GetEF_HolderSignatureImage());
System.out.println("EF_RootCertificate: " + applet.GetEF_RootCertificate());
System.out.println("EF_HomeAddress: " + applet.GetEF_HomeAddressData());
System.out.println("EF_WorkAddress: " + applet.GetEF_WorkAddressData());

System.out.println("Authentication certificate: " + applet.GetAuthCertificate());
System.out.println("Signing certificate: " + applet.GetSignCertificate());
String data = java.util.Base64.getEncoder().encodeToString("Text to sign".getBytes());
System.out.println("SignData: " + applet.SignData("123456", data));
System.out.println("SignChallenge: " + applet.SignChallenge("123456", data));
System.out.println("SignData with a wrong PIN: " + applet.SignData("000000", data));
System.out.println("Disconnect: \"" + applet.Disconnect() + "\"");
/exit
