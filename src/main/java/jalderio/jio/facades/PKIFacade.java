/*
 * Reads the holder's certificates and signs through the PKI application, taking the card version
 * and serial number from CardInfoFacade. exportCertificates fills the two certificate fields,
 * which stay null until it succeeds. Signing is a fixed sequence: get a challenge, mutual
 * authentication computed by LocalSecureMessaging, session key derivation, a PIN VERIFY wrapped in
 * secure messaging, choice of key set, then digest and sign. A failed step throws
 * MiddlewareException, and the secure messaging state is cleared whether or not signing succeeded.
 */
package jalderio.jio.facades;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.utils.Utils;
import jalderio.jio.applications.CMApplication;
import jalderio.jio.applications.PKIApplication;
import jalderio.jio.sm.LocalSecureMessaging;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.smartcardio.Card;
import javax.smartcardio.ResponseAPDU;

/**
 * The PKI application: the holder's certificates, and signatures made after the PIN is verified
 * in a secure channel.
 */
public class PKIFacade {
    /**
     * Key set indexes given to SetSigningKeySetIndex: 1 is used by signChallenge and 2 by
     * signData.
     */
    public static final long AUTHENTICATION_KEY_INDEX = 1;
    public static final long SIGNING_KEY_INDEX = 2;

    private Card card;

    private CardInfoFacade cardInfo;

    private Certificate authCertificate;
    private Certificate signCertificate;

    public PKIFacade(Card card, CardInfoFacade cardInfo) {
        this.card = card;
        this.cardInfo = cardInfo;
    }

    /**
     * Reads the authentication and the signing certificate, DER one after the other.
     */
    public void exportCertificates() throws MiddlewareException {
        // The card version is read first because that call selects the card manager; the PKI
        // application is selected after it, so the read below reaches it.
        PKIApplication pki = CardInfoFacade.select(new PKIApplication(card, cardInfo.getCardVersion()));
        byte[] certificates = pki.readEIDACertificates();
        if (certificates == null)
            throw new MiddlewareException(ErrorCodes.E_PKI_CERTIFICATES_NOT_READ);
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream in = new ByteArrayInputStream(certificates);
            authCertificate = factory.generateCertificate(in);
            // The stream advances past the first DER object, so the second call reads the next
            // one. With fewer than two certificates it throws, which becomes
            // E_PKI_CERTIFICATES_NOT_READ, and authCertificate may already hold the new value by
            // then.
            signCertificate = factory.generateCertificate(in);
        } catch (CertificateException ex) {
            throw new MiddlewareException(ErrorCodes.E_PKI_CERTIFICATES_NOT_READ);
        }
    }

    public Certificate getAuthCertificate() {
        return authCertificate;
    }

    public Certificate getSignCertificate() {
        return signCertificate;
    }

    public byte[] signData(String PIN, byte[] data, LocalSecureMessaging sm) throws MiddlewareException {
        return sign(PIN, data, sm, SIGNING_KEY_INDEX);
    }

    public byte[] signChallenge(String PIN, byte[] challenge, LocalSecureMessaging sm) throws MiddlewareException {
        return sign(PIN, challenge, sm, AUTHENTICATION_KEY_INDEX);
    }

    private byte[] sign(String PIN, byte[] data, LocalSecureMessaging sm, long keySetIndex) throws MiddlewareException {
        // Version and serial number are read first, since each call selects another application;
        // the PKI application is selected last, so the commands below reach it.
        int version = cardInfo.getCardVersion();
        char[] serialNumber = Utils.ToCharArray(cardInfo.getCardSerialNumber());
        PKIApplication pki = CardInfoFacade.select(new PKIApplication(card, version));
        try {
            byte[] challenge = pki.getChallenge();
            // A null challenge skips mutual authentication and ends in the same error as a refused
            // one.
            byte[] response = challenge == null ? null : pki.mutualAuthentication(Utils.ToByteArray(
                    sm.pkiMutualAuthentication(Utils.ToCharArray(challenge), serialNumber)));
            if (response == null)
                throw new MiddlewareException(ErrorCodes.E_PKI_MUTUAL_AUTHENTICATION_FAILED);
            // Checks the card's cryptogram and keeps the session keys inside sm; a bad cryptogram
            // throws there. The returned keys are not needed here.
            sm.pkiGenerateSessionKeys(Utils.ToCharArray(response));
            // The PIN is verified inside the channel before a key is chosen and used.
            verifyPIN(pki, sm, PIN);

            pki.SetSigningKeySetIndex(keySetIndex);
            byte[] signature = pki.DigestAndSign(data);
            // a V2 card keeps the signature until it is read
            if (version == CMApplication.CARD_V2 && signature != null)
                signature = pki.ReadSignature();
            if (signature == null || signature.length == 0)
                throw new MiddlewareException(ErrorCodes.E_PKI_SIGNATURE_FAILED);
            return signature;
        } finally {
            // Clears the random values and session keys even when a step above threw.
            sm.closeSMContexts();
        }
    }

    private static void verifyPIN(PKIApplication pki, LocalSecureMessaging sm, String PIN) throws MiddlewareException {
        // Characters outside US-ASCII are encoded as '?'.
        byte[] pin = PIN.getBytes(StandardCharsets.US_ASCII);
        // VERIFY (INS 20) for reference 81 with the PIN as data; e.g. PIN "1234" gives 00 20 00 81
        // 04 31 32 33 34.
        byte[] verify = jalderio.jio.utils.Utils.ConcatenateByteArrays(
                new byte[]{0x00, 0x20, 0x00, (byte) 0x81, (byte) pin.length}, pin);
        // The command is wrapped by pkiBuildSMCommand and sent, and the answer is MAC-checked and
        // unwrapped by verifyMac. verifyMac puts the status word last, so ResponseAPDU reads it
        // from the final two bytes.
        byte[] answer = Utils.ToByteArray(sm.verifyMac(Utils.ToCharArray(
                pki.ExecuteCommand(Utils.ToByteArray(sm.pkiBuildSMCommand(Utils.ToCharArray(verify)))))));
        int sw = new ResponseAPDU(answer).getSW();
        if (sw == 0x6983)
            throw new MiddlewareException(ErrorCodes.E_PKI_PIN_BLOCKED);
        // In 63Cx the low nibble is the number of tries left; e.g. 63C2 gives -310 - 2 = -312.
        if ((sw & 0xFFF0) == 0x63C0)
            throw new MiddlewareException(ErrorCodes.E_PKI_PIN_INCORRECT - (sw & 0x0F));
        // Any other non-9000 status also maps to E_PKI_PIN_INCORRECT, without a tries count.
        if (sw != 0x9000)
            throw new MiddlewareException(ErrorCodes.E_PKI_PIN_INCORRECT);
    }
}
