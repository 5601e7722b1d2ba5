/*
 * Runs the same file operations on each of the five containers through reflection, reaching them
 * only by method name. Each container creates a PIN, a key and a guarded data file, then writes
 * and reads that file. The test then checks the refusals for other containers, wrong credentials,
 * ranges past the file and frozen access conditions. All five share one reader object, and each
 * uses its own file id.
 */
package jalderio.ae.containers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.PCSCReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The five containers have the same operations, each on its own area of the card.
 */
public class ContainersTest {
    private static final byte[] PIN = "12345678".getBytes();
    private static final byte[] KEY = "0123456789ABCDEF".getBytes();

    /**
     * Invokes the first public method, inherited ones included, whose name matches, without
     * comparing parameter types, so each name used here must have a single overload; an exception
     * thrown inside the method is unwrapped so assertThrows sees the container's own
     * MiddlewareException rather than InvocationTargetException.
     */
    private static Object call(Object container, String name, Object... args) throws Exception {
        for (Method method : container.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    return method.invoke(container, args);
                } catch (InvocationTargetException ex) {
                    throw (Exception) ex.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Passes only if the call throws MiddlewareException carrying exactly the given error code.
     */
    private static void assertRefused(long code, Object container, String name, Object... args) {
        assertEquals(code, assertThrows(MiddlewareException.class, () -> call(container, name, args)).getCode());
    }

    @Test
    public void eachContainerGuardsItsFiles() throws Exception {
        PCSCReader reader = new PCSCReader("Virtual PCD 00 00");
        Object[] containers = {new DefenseContainer(reader), new DrivingLicenseContainer(reader),
                new HealthInsuranceContainer(reader), new LabourContainer(reader), new QualificationContainer(reader)};
        // The test expects the first FAC to let reads pass with no PIN or key, and the second, set
        // to PIN 1 and key 2, to govern updates.
        FAC open = new FAC();
        FAC guarded = new FAC();
        guarded.ProtectionLevel = 3;
        guarded.PinNumber = 1;
        guarded.KeyFile = 2;
        for (int i = 0; i < containers.length; i++) {
            Object container = containers[i];
            // Ids 10 to 14, one per container.
            byte file = (byte) (10 + i); // a file of each container's own
            call(container, "createPin", (byte) 1, PIN);
            call(container, "createKey", (byte) 2, (byte) 1, KEY);
            call(container, "createDataFile", file, open, guarded, 16);
            byte[] data = ("container " + i).getBytes();
            // Writes at offset 2; "container i" is 11 bytes here, so it ends at byte 13 of the
            // 16-byte file.
            call(container, "updateData", file, (byte) 1, PIN, (byte) 2, (byte) 1, KEY, 2, data);
            assertArrayEquals(data, (byte[]) call(container, "readData", file, (byte) 0, null, (byte) 0, (byte) 0, null, 2, data.length));
            // No other container has a file with this id, so NOT_FOUND shows that the areas are
            // kept apart.
            for (Object other : containers)
                if (other != container)
                    assertRefused(ErrorCodes.E_MW_NOT_FOUND, other, "readData", file, (byte) 0, null, (byte) 0, (byte) 0, null, 0, 1);

            assertRefused(ErrorCodes.E_MW_PIN_INCORRECT, container, "updateData", file, (byte) 1, "87654321".getBytes(), (byte) 2, (byte) 1, KEY, 0, data);
            assertRefused(ErrorCodes.E_MW_KEY_INCORRECT, container, "updateData", file, (byte) 1, PIN, (byte) 2, (byte) 1, new byte[16], 0, data);
            // Offset 8 plus 9 bytes reaches 17, past the file's 16; likewise reading 2 bytes at 15
            // ends at 17.
            assertRefused(ErrorCodes.E_MW_OUT_OF_RANGE, container, "updateData", file, (byte) 1, PIN, (byte) 2, (byte) 1, KEY, 8, new byte[9]);
            assertRefused(ErrorCodes.E_MW_OUT_OF_RANGE, container, "readData", file, (byte) 0, null, (byte) 0, (byte) 0, null, 15, 2);

            // Freezing reads leaves updates open, as the next update shows; freezing updates then
            // refuses them as well.
            call(container, "freezeAccessConditions", file, false, true);
            assertRefused(ErrorCodes.E_MW_ACCESS_FROZEN, container, "readData", file, (byte) 0, null, (byte) 0, (byte) 0, null, 0, 1);
            call(container, "updateData", file, (byte) 1, PIN, (byte) 2, (byte) 1, KEY, 0, data);
            call(container, "freezeAccessConditions", file, true, false);
            assertRefused(ErrorCodes.E_MW_ACCESS_FROZEN, container, "updateData", file, (byte) 1, PIN, (byte) 2, (byte) 1, KEY, 0, data);
        }
    }
}
