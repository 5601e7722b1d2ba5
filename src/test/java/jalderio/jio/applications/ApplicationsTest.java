/*
 * Exercises the MOC and ID applications directly over one javax.smartcardio connection. Their
 * answers are compared with the card's personalisation values from perso and with encryptions
 * computed here. The card is inserted once for the whole class, so state such as the ID PIN
 * counter carries from one test to the next.
 */
package jalderio.jio.applications;

import static card.CardInReader.perso;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import card.CardInReader;
import card.IdentityCard;
import jalderio.ae.exceptions.ErrorCodes;
import jalderio.jio.utils.Utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.Card;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationsTest {
    private static IdentityCard identityCard;
    private static Card card;

    @BeforeClass
    public static void insertCard() throws Exception {
        // A version-2 card; connecting with "*" accepts any protocol the card offers.
        identityCard = CardInReader.insert(2);
        card = CardInReader.terminal().connect("*");
    }

    @AfterClass
    public static void removeCard() throws Exception {
        CardInReader.remove(identityCard);
    }

    /**
     * Triple DES with keys K1 K2 K1: the 24-byte key is the 16-byte personalisation key followed
     * by its first 8 bytes; with no padding the data must be a whole number of 8-byte blocks.
     */
    private static byte[] encrypt(String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Utils.ConcatenateByteArrays(perso(key),
                Arrays.copyOf(perso(key), 8)), "DESede"));
        return cipher.doFinal(data);
    }

    @Test
    public void mocCallsReturnTheCardsDataObjects() throws Exception {
        MOCApplication moc = new MOCApplication(card);
        assertTrue(moc.selectApplication());
        assertArrayEquals(perso("moc.0140"), moc.getMOCSerialNumber());
        assertArrayEquals(perso("moc.0141"), moc.getMOCAppletState());
        assertArrayEquals(perso("moc.0142"), moc.getMaxFailedMatch());
        // Unlike the other getters, this one is expected to keep the status word 90 00 at the end.
        assertArrayEquals(Utils.ConcatenateByteArrays(perso("moc.7F61"), new byte[] {(byte) 0x90, 0}),
                moc.getBiometricInformationTemplateGroup());
    }

    @Test
    public void fileKeyOpensTheFingerprints() throws Exception {
        IDApplication id = new IDApplication(card);
        assertTrue(id.selectApplication());
        // Until the right file key is given the fingerprints read as null, and a wrong key neither
        // answers nor opens them.
        assertNull(id.readFingerprints());
        assertNull(id.selectFileKey(new byte[8]));
        assertNull(id.readFingerprints());
        assertNotNull(id.selectFileKey(perso("id.fileKey")));
        assertArrayEquals(perso("id.0204"), id.readFingerprints());
    }

    @Test
    public void internalAuthenticationEncryptsTheChallenge() throws Exception {
        IDApplication id = new IDApplication(card);
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};
        // Selecting MOC leaves ID unselected, so internal authentication answers null until ID is
        // selected again; for one 8-byte block, ECB gives the same result as CBC with a zero IV.
        assertTrue(new MOCApplication(card).selectApplication());
        assertNull(id.internalAuthentication(challenge));
        assertTrue(id.selectApplication());
        assertArrayEquals(encrypt("id.internalAuthKey", challenge), id.internalAuthentication(challenge));
    }

    @Test
    public void cipheredPinCountsDownAndBlocks() throws Exception {
        IDApplication id = new IDApplication(card);
        assertTrue(id.selectApplication());
        // PIN 1234 padded with 0xFF bytes to one 8-byte block; each command is two zero bytes then
        // the 8-byte ciphertext, 10 bytes in all.
        byte[] pin = {'1', '2', '3', '4', -1, -1, -1, -1};
        byte[] right = Utils.ConcatenateByteArrays(new byte[2], encrypt("id.pinKey", pin));
        byte[] wrong = Utils.ConcatenateByteArrays(new byte[2], encrypt("id.pinKey", new byte[8]));
        // The right PIN restores all three tries: two wrong ones report VERIFY_CIPHERED_PIN, the
        // third reports BLOCKED, and afterwards even the right PIN is refused as blocked.
        assertEquals(0, id.verifyCipheredPIN(right));
        assertEquals(ErrorCodes.E_ID_APPLICATION_VERIFY_CIPHERED_PIN, id.verifyCipheredPIN(wrong));
        assertEquals(ErrorCodes.E_ID_APPLICATION_VERIFY_CIPHERED_PIN, id.verifyCipheredPIN(wrong));
        assertEquals(ErrorCodes.E_ID_APPLICATION_BLOCKED, id.verifyCipheredPIN(wrong));
        assertEquals(ErrorCodes.E_ID_APPLICATION_BLOCKED, id.verifyCipheredPIN(right));
    }
}
