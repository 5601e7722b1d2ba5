/*
 * Drives the card's PKI applet: selection, certificate reading, challenge and mutual
 * authentication, secure-messaging command execution, and SHA-1 signing. The cardVersion field is
 * compared only against CMApplication's CARD_V1 and CARD_V2. It picks the applet selector, the
 * certificate length and the command headers. Key-set selection, Sign and DigestAndSign each send
 * one command. Most methods return null unless the card answers 90 00.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.smartcardio.Card;
import javax.smartcardio.ResponseAPDU;

public class PKIApplication extends SmartCardApplication {
    private int cardVersion;

    public PKIApplication(Card card, int cardVersion) {
        this.card = card;
        this.cardVersion = cardVersion;
    }

    public boolean selectApplication() throws MiddlewareException {
        // Version 1 cards use applet selector 0x02; every other value, including 0, uses 0x04.
        if (cardVersion == CMApplication.CARD_V1)
            return selectApplication((byte) 0x02);
        else return selectApplication((byte) 0x04);
    }

    public byte[] readEIDACertificates() throws MiddlewareException {
        // The certificate file is read with a fixed length: 2800 bytes on version 1 cards and 3719
        // otherwise.
        if (selectEF((byte) 0x00, (byte) 0x06)) {
            if (this.cardVersion == CMApplication.CARD_V1)
                return readSelectedEFBinaryLen(2800);
            else
                return readSelectedEFBinaryLen(3719);
        }
        return null;
    }

    /**
     * This constructor leaves cardVersion at 0. Selection then uses 0x04, no MSE step precedes the
     * challenge, and the non-version-1 headers apply.
     */
    public PKIApplication(Card card) {
        this.card = card;
    }

    public byte[] getChallenge() throws MiddlewareException {
        // On version 2 cards a MANAGE SECURITY ENVIRONMENT command (00 22 41 A4) is sent before
        // the challenge is requested.
        if (this.cardVersion == CMApplication.CARD_V2) {
            byte[] apdu = {0x00, 0x22, 0x41, (byte) 0xA4, 0x06, (byte) 0x83, 0x01, 0x01, (byte) 0x95, 0x01, (byte) 0x80};
            ResponseAPDU response = executeAPDU(apdu);
            if (response.getSW1() != 0x90 && response.getSW2() == 0x00) {
                //problem
                return null;
            }
        }
        // GET CHALLENGE, expecting 8 bytes.
        byte[] apdu = {(byte) 0x80, (byte) 0x84, 0x00, 0x00, 0x08};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] mutualAuthentication(byte[] SMCryptogram) throws MiddlewareException {
        // Lc 0x48 means the cryptogram is expected to be 72 bytes.
        byte[] apdu = {(byte) 0x80, (byte) 0x82, 0x00, 0x00, 0x48};
        apdu = Utils.ConcatenateByteArrays(apdu, SMCryptogram);
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;

    }

    public byte[] ExecuteCommand(byte[] SM_Command) throws MiddlewareException {
        // No status check here: the response goes to processResponse as is, unlike
        // ExecuteResetCommand, which requires 90 00.
        ResponseAPDU response = executeAPDU(SM_Command);
        return processResponse(response);
    }


    public byte[] ExecuteResetCommand(byte[] SM_Reset_Command) throws MiddlewareException {
        ResponseAPDU response = executeAPDU(SM_Reset_Command);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] SetSigningKeySetIndex(long ulKeySetIndex) throws MiddlewareException {
        // MSE SET command. Byte 7 is set per card version (0x12 on version 1, 0x02 otherwise), and
        // byte 10 takes the key-set index.
        byte[] apdu = {0, 0x22, 0x41, (byte) 0xB6, 6, (byte) 0x80, 1, 0, (byte) 0x84, 1, (byte) 0x04};
        if (this.cardVersion == CMApplication.CARD_V1)
            apdu[7] = (byte) 0x12;
        else
            apdu[7] = (byte) 0x02;
        // The cast keeps only the low 8 bits, so an index of 0x104 is sent as 0x04.
        apdu[10] = (byte) ulKeySetIndex;
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] Sign(byte[] digest) throws MiddlewareException {
        //Get SHA-1 DigestInfo asn1 encoding
      /*
        DigestInfo ::= SEQUENCE {
      digestAlgorithm  AlgorithmIdentifier,
         -- AlgorithmIdentifier = SEQUENCE { OBJECT IDENTIFIER, parameters ANY DEFINED BY algorithm OPTIONAL }
      digest  OCTETSTRING }
      */
        byte PKCS1PaddingForSha1[] = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};

        // The 42 bytes are a 5-byte header, then tag 0x90 with length 0x23 (35). Next come the
        // 15-byte DigestInfo prefix at offset 7 and the hash at offset 22: 5 + 2 + 15 + 20 = 42.
        // Only the first 20 bytes of digest are read, so it must hold at least that many.
        byte[] apdu = new byte[42];
        if (this.cardVersion == CMApplication.CARD_V1) {
            apdu[0] = (byte) 0x80;//cla
            apdu[1] = (byte) 0x2A;//ins
            apdu[2] = (byte) 0x9E;//p1
            apdu[3] = (byte) 0xAC;//p2
        } else
        {
            apdu[0] = (byte) 0x00;//cla
            apdu[1] = (byte) 0x2A;//ins
            apdu[2] = (byte) 0x90;//p1
            apdu[3] = (byte) 0xA0;//p2
        }
        apdu[4] = (byte) 0x25;  //lc
        apdu[5] = (byte) 0x90;
        apdu[6] = (byte) 0x23;   //len = 35 byte

        for (int i = 0; i < PKCS1PaddingForSha1.length; i++)
            apdu[7 + i] = PKCS1PaddingForSha1[i];

        //Append the SHA-1 Value
        for (int i = 0; i < 20; i++)
            apdu[22 + i] = digest[i];

        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;

    }


    public byte[] DigestAndSign(byte[] data) throws MiddlewareException {
        byte[] SHA1Buffer=null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            //hash the data
            md.update(data);
            // SHA-1 output is 20 bytes, exactly what Sign copies into the command.
            SHA1Buffer = md.digest();

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            // A missing SHA-1 provider is printed and rethrown wrapped in MiddlewareException.
            throw new MiddlewareException(e1);
        }
        return Sign(SHA1Buffer);
    }

    public byte[] ReadSignature() throws MiddlewareException {

        byte[] apdu = new byte[5];
        // On version 2 the header becomes 00 2A 9E 9A, with CLA and Le left at 0.
        if (this.cardVersion == CMApplication.CARD_V2) {
            apdu[1] = (byte) 0x2A;//ins
            apdu[2] = (byte) 0x9E;//p1
            apdu[3] = (byte) 0x9A;//p2
        }
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }
}
