/*
 * Tests the ZFApplet web component through its string API, where "" means success and an error
 * comes back as its code in decimal. Each test gets a fresh applet, and the @After method takes
 * out whatever card the field holds. The tests cover card information, public data files,
 * certificates and signatures on both card versions, and the PKI PIN counter. The last test resets
 * that counter over a secure channel it builds itself with PKIApplication and
 * LocalSecureMessaging.
 */
package jalderio.jio.webcomponents;

import static card.CardInReader.perso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import card.CardInReader;
import card.IdentityCard;
import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.utils.Utils;
import jalderio.jio.applications.PKIApplication;
import jalderio.jio.sm.LocalSecureMessaging;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HexFormat;

import javax.smartcardio.Card;

import org.junit.After;
import org.junit.Test;

public class ZFAppletTest {
    private static final String PIN = "123456";
    /**
     * SignData and SignChallenge take their data in Base64; verifies decodes this same value.
     */
    private static final String DATA = Base64.getEncoder().encodeToString("Text to sign".getBytes());

    private final ZFApplet applet = new ZFApplet();

    private IdentityCard card;

    @After
    public void removeCard() throws Exception {
        CardInReader.remove(card);
    }

    /**
     * The personalisation value as uppercase hex pairs split by spaces, so bytes 0x0A 0xFF give
     * "0A FF", the form the serial-number getters are expected to return.
     */
    private static String hex(String key) throws Exception {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(perso(key));
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void initializeReadsTheCardInformation() throws Exception {
        card = CardInReader.insert(2);
        assertEquals("2.8.3.0", applet.GetAppletVersion());
        assertEquals("", applet.Initialize());
        assertEquals("2", applet.GetCardVersion());
        assertEquals(hex("id.info.A1"), applet.GetCardSerialNumber());
        assertEquals(hex("id.info.A0"), applet.GetChipSerialNumber());
        assertEquals(hex("id.info.A2"), applet.GetIssuerSerialNumber());
        assertEquals(hex("id.info.A3"), applet.GetIssuerReferenceNumber());
        assertEquals(hex("cm.0101"), applet.GetCPLC0101());
        assertEquals(hex("cm.9F7F"), applet.GetCPLC9F7F());
        assertEquals("", applet.Disconnect());

        // a card that gives no CPLC tag 0101: its version is unknown
        CardInReader.remove(card);
        // Copies the personalisation folder with every line starting with cm.0101 dropped, so the
        // card has no such tag; the expected card version then becomes "0" and the CPLC 0101
        // getter gives null.
        Path dir = Files.createTempDirectory("card");
        Files.copy(Paths.get(CardInReader.DIR, "card.p12"), dir.resolve("card.p12"));
        Files.write(dir.resolve("card.properties"), Files.readAllLines(Paths.get(CardInReader.DIR, "card.properties"))
                .stream().filter(line -> !line.startsWith("cm.0101")).toList());
        card = CardInReader.insert(dir.toString(), 2);
        assertEquals("", applet.Initialize());
        assertEquals("0", applet.GetCardVersion());
        assertNull(applet.GetCPLC0101());
    }

    @Test
    public void initializeWithNoCardOrNoService() throws Exception {
        // No card is in the reader yet, so Initialize reports E_NO_CARDS_PRESENT.
        assertEquals(ErrorCodes.E_NO_CARDS_PRESENT + "", applet.Initialize());

        // the applet's main in a JVM that finds no PC/SC service
        ProcessBuilder main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ZFApplet.class.getName());
        // Points the PC/SC client at a socket path that does not exist, so the child JVM running
        // ZFApplet's main finds no PC/SC service.
        main.environment().put("PCSCLITE_CSOCK_NAME", "/nonexistent/pcscd.comm");
        main.redirectErrorStream(true);
        // Stderr is merged into stdout, and readAllBytes returns only once the child closes its
        // output.
        String output = new String(main.start().getInputStream().readAllBytes());
        assertTrue(output, output.contains("Initialize result: " + ErrorCodes.E_NO_PCSC_READERS + "\n"));
    }

    @Test
    public void readPublicDataReadsEachEFAskedFor() throws Exception {
        // Before Initialize, ReadPublicData is refused as not initialized.
        assertEquals(ErrorCodes.E_WEB_COMPONENT_NOT_INITIALIZED + "",
                applet.ReadPublicData(true, true, true, true, true, true));
        card = CardInReader.insert(2);
        applet.Initialize();
        // The order matches the getters in read, so flag n selects the file at index n: flag 2
        // fills only GetEF_ModifiableData.
        String[] expected = {base64(perso("id.0202")), base64(perso("id.0203")), base64(perso("id.0205")),
                base64(perso("id.0207")), base64(perso("id.0009.0A02")),
                base64(CardInReader.keyStore().getCertificate("root").getEncoded())};
        // One flag at a time, and the other five getters must be null, so each call has to clear
        // what the previous call read.
        for (int flag = 0; flag < 6; flag++) {
            boolean[] f = new boolean[6];
            f[flag] = true;
            assertEquals("", applet.ReadPublicData(f[0], f[1], f[2], f[3], f[4], f[5]));
            String[] read = {applet.GetEF_Photography(), applet.GetEF_NonModifiableData(),
                    applet.GetEF_ModifiableData(), applet.GetEF_HolderSignatureImage(),
                    applet.GetEF_HomeAddressData(), applet.GetEF_RootCertificate()};
            for (int ef = 0; ef < 6; ef++)
                assertEquals("flag " + flag + ", EF " + ef, flag == ef ? expected[ef] : null, read[ef]);
            // The work address comes only with the home address flag, while IDN_CN is read on
            // every call.
            assertEquals(f[4] ? base64(perso("id.0009.0A03")) : null, applet.GetEF_WorkAddressData());
            assertEquals(base64(perso("id.0201")), applet.GetEF_IDN_CN());
        }
    }

    @Test
    public void certificatesAndSignaturesOnV2AndV1Cards() throws Exception {
        KeyStore keyStore = CardInReader.keyStore();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Version 2, then version 1: each pass checks the reported version, both certificates
        // against the key store, and a signature with each key.
        for (int version : new int[] {2, 1}) {
            card = CardInReader.insert(version);
            assertEquals("", applet.Initialize());
            assertEquals(version + "", applet.GetCardVersion());
            Certificate auth = factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(applet.GetAuthCertificate())));
            Certificate sign = factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(applet.GetSignCertificate())));
            assertEquals(keyStore.getCertificate("auth"), auth);
            assertEquals(keyStore.getCertificate("sign"), sign);

            assertTrue(verifies(sign, applet.SignData(PIN, DATA)));
            assertTrue(verifies(auth, applet.SignChallenge(PIN, DATA)));
            CardInReader.remove(card);
            // Cleared so that the @After method is not handed a card this loop has already
            // removed.
            card = null;
        }
    }

    /**
     * Checks an RSA PKCS#1 signature over the SHA-1 of the decoded DATA bytes.
     */
    private static boolean verifies(Certificate certificate, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(Base64.getDecoder().decode(DATA));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void wrongPinCountsDownAndBlocksUntilTheRetryCounterIsReset() throws Exception {
        card = CardInReader.insert(2);
        applet.Initialize();
        // The malformed Base64 is expected to use no try: a wrong PIN gives INCORRECT - 2, then -
        // 1, then BLOCKED on the third try, and after that the right PIN is blocked too.
        assertEquals(ErrorCodes.E_INVALID_ARGUMENT_VALUE + "", applet.SignData(PIN, "not Base64!"));
        assertEquals(ErrorCodes.E_PKI_PIN_INCORRECT - 2 + "", applet.SignData("000000", DATA));
        assertEquals(ErrorCodes.E_PKI_PIN_INCORRECT - 1 + "", applet.SignChallenge("000000", DATA));
        assertEquals(ErrorCodes.E_PKI_PIN_BLOCKED + "", applet.SignData("000000", DATA));
        assertEquals(ErrorCodes.E_PKI_PIN_BLOCKED + "", applet.SignData(PIN, DATA));

        // RESET RETRY COUNTER in the secure channel
        Card connection = CardInReader.terminal().connect("*");
        PKIApplication pki = new PKIApplication(connection, 2);
        LocalSecureMessaging sm = new LocalSecureMessaging();
        assertTrue(pki.selectApplication());
        byte[] cryptogram = pki.mutualAuthentication(Utils.ToByteArray(sm.pkiMutualAuthentication(
                Utils.ToCharArray(pki.getChallenge()), Utils.ToCharArray(perso("id.info.A1")))));
        // Flipping the low bit of the first byte must make session-key derivation fail; a second
        // XOR with 1 restores the byte.
        cryptogram[0] ^= 1; // not the card's cryptogram
        assertEquals(ErrorCodes.E_PKI_MUTUAL_AUTHENTICATION_FAILED, assertThrows(MiddlewareException.class,
                () -> sm.pkiGenerateSessionKeys(Utils.ToCharArray(cryptogram))).getCode());
        cryptogram[0] ^= 1;
        sm.pkiGenerateSessionKeys(Utils.ToCharArray(cryptogram));
        // A VERIFY with the one-byte PIN '1', sent under secure messaging; the last byte of its
        // answer is spoiled so that verifyMac must refuse it.
        byte[] answer = pki.ExecuteCommand(Utils.ToByteArray(sm.pkiBuildSMCommand(
                Utils.ToCharArray(new byte[] {0x00, 0x20, 0x00, (byte) 0x81, 0x01, '1'}))));
        answer[answer.length - 1] ^= 1; // not the card's MAC
        assertEquals(ErrorCodes.E_PKI_SM_MAC_INVALID, assertThrows(MiddlewareException.class,
                () -> sm.verifyMac(Utils.ToCharArray(answer))).getCode());
        // RESET RETRY COUNTER with P1 03, reference 81 and no data, accepted only when wrapped in
        // the channel.
        byte[] reset = {0x00, 0x2C, 0x03, (byte) 0x81};
        assertNotNull(pki.ExecuteResetCommand(Utils.ToByteArray(sm.pkiBuildSMCommand(Utils.ToCharArray(reset)))));
        // outside the channel the card refuses it
        assertNull(pki.ExecuteResetCommand(reset));

        // With the counter reset, the applet's own connection signs with the right PIN again.
        assertTrue(verifies(CardInReader.keyStore().getCertificate("sign"), applet.SignData(PIN, DATA)));
    }
}
