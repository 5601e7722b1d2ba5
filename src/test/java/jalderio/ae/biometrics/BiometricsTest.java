/*
 * Tests capture, format conversion and on-card preparation of fingerprint data with the sensor fed
 * from files. The system properties sensor.minutiae and sensor.image name the files that the
 * sensor reads for a capture; with neither set, a capture times out. Expected arrays are traced
 * from MINUTIAE: DIN conversion mirrors each y as 255 - y, and preparation mirrors y, masks the
 * third byte to 6 bits and sorts by it.
 */
package jalderio.ae.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

public class BiometricsTest {
    // three minutiae (x, y, quality and angle): the third byte's low 6 bits order them
    private static final byte[] MINUTIAE = {10, 20, (byte) 200, 30, 40, 5, 50, 60, 70};

    /**
     * Clears both properties after each test, so one test's finger never reaches the next.
     */
    @After
    public void liftFinger() {
        System.clearProperty("sensor.minutiae");
        System.clearProperty("sensor.image");
    }

    /**
     * Writes the bytes to a temp file that is deleted when the JVM exits and returns its path.
     */
    private static String file(byte[] content) throws Exception {
        Path path = Files.createTempFile("finger", ".bin");
        path.toFile().deleteOnExit();
        return Files.write(path, content).toString();
    }

    /**
     * Builds expected char arrays from ints, each value kept as is.
     */
    private static char[] chars(int... values) {
        char[] chars = new char[values.length];
        for (int i = 0; i < values.length; i++)
            chars[i] = (char) values[i];
        return chars;
    }

    @Test
    public void captureTakesTheFingerInTheFormatAsked() throws Exception {
        System.setProperty("sensor.minutiae", file(MINUTIAE));
        SensorDevice sensor = new SagemSensorDevice();
        FTP_Template iso = sensor.captureAndConvert(FormatType.ISO_19794_CS, FingerIndexType.LEFT_INDEX_TYPE);
        // LEFT_INDEX_TYPE yields finger index 10.
        assertEquals(10, iso.getFingerIndex());
        assertArrayEquals(chars(10, 20, 200, 30, 40, 5, 50, 60, 70), iso.getFingerprint());
        FTP_Template din = sensor.captureAndConvert(FormatType.DINV_66400, FingerIndexType.LEFT_INDEX_TYPE);
        assertEquals(FTP_TemplateType.DINV_66400, din.getFormat());
        // y mirrored as 255 - y: 20 becomes 235, 40 becomes 215 and 60 becomes 195, with x and the
        // third byte unchanged.
        assertArrayEquals(chars(10, 235, 200, 30, 215, 5, 50, 195, 70), din.getFingerprint());

        // 256 × 400 = 102400 pixels, matching the width and height checked below.
        byte[] pixels = new byte[256 * 400];
        pixels[1] = (byte) 255;
        System.setProperty("sensor.image", file(pixels));
        FTP_Image image = sensor.captureImage(9);
        assertEquals(256, image.getWidth());
        assertEquals(400, image.getHeight());
        assertEquals(9, image.getFingerIndex());
        // The byte 0xFF comes back as 255, so pixels are read unsigned.
        assertEquals(255, image.getPixels()[1]);
    }

    @Test
    public void captureWithNoFingerTimesOut() throws Exception {
        SensorDevice sensor = new SagemSensorDevice();
        // The last argument is a short timeout, and with no properties set no finger arrives.
        assertEquals(ErrorCodes.E_SENSOR_TIMEOUT, assertThrows(MiddlewareException.class,
                () -> sensor.captureAndConvert(FormatType.ISO_19794_CS, FingerIndexType.RIGHT_THUMB_TYPE, 1)).getCode());
        assertEquals(ErrorCodes.E_SENSOR_TIMEOUT, assertThrows(MiddlewareException.class,
                () -> sensor.captureImage(5, 1)).getCode());
    }

    @Test
    public void templatesFromFilesArePreparedForOncardMatching() throws Exception {
        FTP_Template template = FTP_Template.getInstance(file(MINUTIAE), FTP_TemplateType.ISO_19794, 9);
        char[] data = template.prepareDataForOncardMatching();
        // prefix, then the minutiae with y mirrored, ordered by their masked third byte
        assertArrayEquals(chars('_', '.', 129, 9, 30, 215, 5, 50, 195, 6, 10, 235, 8), data);

        // 60 minutiae of 3 zero bytes each.
        byte[] many = new byte[60 * 3];
        FTP_Template large = FTP_Template.getInstance(file(many), FTP_TemplateType.DINV_66400, 9);
        // Only 168 bytes, 56 minutiae, follow the 4 prefix chars, so the other 4 minutiae are
        // dropped.
        assertEquals(4 + 168, large.prepareDataForOncardMatching().length);
        // An image file is read whole, one pixel per byte.
        assertEquals(102400, FTP_Image.getInstance(file(new byte[102400]), 9).getPixels().length);
    }
}
