// The middleware binding: a container's PIN, key and file, then a fingerprint for on-card matching.
// Run it after a build: jshell --class-path target/classes examples/middleware.jsh
import jalderio.ae.biometrics.*;
import jalderio.ae.containers.*;
import jalderio.ae.readersmgt.PCSCReader;
import java.nio.file.*;

PCSCReader reader = new PCSCReader("Virtual PCD 00 00");
HealthInsuranceContainer container = new HealthInsuranceContainer(reader);
byte[] pin = "12345678".getBytes();
byte[] key = new byte[16];
container.createPin((byte) 1, pin);
container.createKey((byte) 2, (byte) 1, key);
FAC ac = new FAC();
ac.ProtectionLevel = 3; // the PIN and a key
ac.PinNumber = 1;
ac.KeyFile = 2;
container.createDataFile((byte) 5, ac, ac, 32);
container.updateData((byte) 5, (byte) 1, pin, (byte) 2, (byte) 1, key, 0, "Blood group A+".getBytes());
System.out.println("Read back: " + new String(container.readData((byte) 5, (byte) 1, pin, (byte) 2, (byte) 1, key, 0, 14)));
container.freezeAccessConditions((byte) 5, true, false);
try {
    container.updateData((byte) 5, (byte) 1, pin, (byte) 2, (byte) 1, key, 0, "B".getBytes());
} catch (jalderio.ae.exceptions.MiddlewareException e) {
    System.out.println("Update after freezing: " + e.getCode());
}

// the finger on the sensor: 40 minutiae (x, y, quality and angle), written where sensor.minutiae names
byte[] minutiae = new byte[120];
new java.util.Random(7).nextBytes(minutiae);
Path finger = Files.write(Files.createTempFile("finger", ".min"), minutiae);
System.setProperty("sensor.minutiae", finger.toString());
FTP_Template template = new SagemSensorDevice().captureAndConvert(FormatType.ISO_19794_CS, FingerIndexType.RIGHT_INDEX_TYPE);
char[] oncard = template.prepareDataForOncardMatching();
System.out.println("Captured " + template.getFingerprint().length / 3 + " minutiae; on-card data of " + oncard.length + " chars");
/exit
