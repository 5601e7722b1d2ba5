/*
 * Reads identity data from the card's ID applet by sending APDUs through the inherited
 * SmartCardApplication helpers. Each read method selects an elementary file, reads it and caches
 * the bytes in a field that a getter later returns, so a getter yields null until its read has
 * succeeded. The card-info, file-key, ciphered-PIN and internal-authentication methods each send
 * one command. Each of these returns the processed response, or null or an error code when the
 * status is not 90 00.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.utils.Utils;

import javax.smartcardio.Card;
import javax.smartcardio.ResponseAPDU;

public class IDApplication extends SmartCardApplication {
    //ID Application
    private byte[] EF_IDN_CN;
    private byte[] EF_Photography;
    private byte[] EF_ModifiableData;
    private byte[] EF_NonModifiableData;
    private byte[] EF_RootCertificate;
    private byte[] EF_HolderSignatureImage;

    private byte[] EF_HomeAddress;
    private byte[] EF_WorkAddress;

    public byte[] getEF_IDN_CN() {
        return EF_IDN_CN;
    }

    public byte[] getEF_Photography() {
        return EF_Photography;
    }

    public byte[] getEF_ModifiableData() {
        return EF_ModifiableData;
    }


    public byte[] getEF_NonModifiableData() {
        return EF_NonModifiableData;
    }

    public byte[] getEF_RootCertificate() {
        return EF_RootCertificate;
    }


    public IDApplication(Card card) {
        this.card = card;
    }

    public boolean selectApplication() throws MiddlewareException {
        return selectApplication((byte) 0x01);
    }

    public byte[] getCardSerialNumber() throws MiddlewareException {
        return getCardInfo((byte) 0xA1, (byte) 0x08);
    }


    public byte[] getChipSerialNumber() throws MiddlewareException {
        return getCardInfo((byte) 0xA0, (byte) 0x08);
    }

    public byte[] getIssuerReferenceNumber() throws MiddlewareException {
        return getCardInfo((byte) 0xA3, (byte) 0x04);
    }


    /**
     * Sends 80 C0 02 with b1 as P2, which names the item, and b2 as the expected length. For
     * example, the card serial number uses A1 with 8 bytes and the issuer reference number uses A3
     * with 4. Returns null on any status other than 90 00.
     */
    private byte[] getCardInfo(byte b1, byte b2) throws MiddlewareException{
        byte[] apdu = {(byte) 0x80, (byte) 0xC0, 0x02, b1, b2};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] getIssuerSerialNumber() throws MiddlewareException {
        return getCardInfo((byte) 0xA2, (byte) 0x08);
    }


    public void readIDN_CN() throws MiddlewareException {
        // The cache is overwritten only on a non-null read, so a failed read keeps any earlier
        // value; the other cached reads do the same.
        if (selectEF((byte) 0x02, (byte) 0x01)) {
            byte[] result = readSelectedEFBinary();
            if (result != null) EF_IDN_CN = result;

        }
    }

    public void readPhotography() throws MiddlewareException {
        if (selectEF((byte) 0x02, (byte) 0x02)) {
            byte[] result = readSelectedEFBinary();
            if (result != null) EF_Photography = result;

        }
    }

    public void readHolderSignatureImage() throws MiddlewareException {
        if (selectEF((byte) 0x02, (byte) 0x07)) {
            byte[] result = readSelectedEFBinary();
            if (result != null) EF_HolderSignatureImage = result;

        }
    }

    public void readCardHolderPersonalData() throws MiddlewareException {
        if (selectEF((byte) 0x02, (byte) 0x03)) {
            byte[] result = readSelectedEFBinary();
            if (result != null) EF_NonModifiableData = result;

        }
    }

    public void readCardHolderData() throws MiddlewareException {
        if (selectEF((byte) 0x02, (byte) 0x05)) {
            byte[] result = readSelectedEFBinary();
            if (result != null) EF_ModifiableData = result;

        }
    }

    public byte[] selectFileKey(byte[] fileKey) throws MiddlewareException {
        // Lc is fixed at 8, so fileKey must be 8 bytes for the command length to match.
        byte[] apdu = {(byte) 0x80, 0x28, 0x00, 0x32, 0x08};
        apdu = Utils.mergeByteArrays(apdu, fileKey);
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public long verifyCipheredPIN(byte[] cipheredPin) throws MiddlewareException {
        // The data field is bytes 2 through 9 of cipheredPin, so the input must be at least 10
        // bytes long.
        byte[] apdu = {0x04, 0x20, 0x00, 0x00, 0x08, cipheredPin[2], cipheredPin[3], cipheredPin[4], cipheredPin[5], cipheredPin[6], cipheredPin[7], cipheredPin[8], cipheredPin[9]};
        ResponseAPDU response = executeAPDU(apdu);
        // 69 83 maps to E_ID_APPLICATION_BLOCKED and any 63 xx to
        // E_ID_APPLICATION_VERIFY_CIPHERED_PIN. Any other SW1 except 90 maps to the unknown code.
        // SW1 90 returns 0 whatever SW2 is.
        if (response.getSW1() != 0x90) {
           if (response.getSW1() == 0x69 && response.getSW2() == 0x83) {
               return ErrorCodes.E_ID_APPLICATION_BLOCKED;
           } else if (response.getSW1() == 0x63) {
               return ErrorCodes.E_ID_APPLICATION_VERIFY_CIPHERED_PIN;
           } else {
               return ErrorCodes.E_ID_APPLICATION_VERIFY_CIPHERED_PIN_UNKNOWN;
           }
        }
        return 0;
    }

    public byte[] readFingerprints() throws MiddlewareException {
        // Unlike the other reads, this returns the fingerprint file directly without caching it.
        if (selectEF((byte) 0x02, (byte) 0x04)) {
           return readSelectedEFBinary();
        }
        return null;
    }

    public void readAddress() throws MiddlewareException {
        // The address files sit under DF 0x09, which is selected first. Home (0A02) and work
        // (0A03) are then read independently, and each field is assigned even when the read
        // returns null.
        if (selectApplicationDF((byte) 0x09)) {
            if (selectEF((byte) 0x0a, (byte) 0x02)) {
                EF_HomeAddress = readSelectedEFBinary();

            }

            if (selectEF((byte) 0x0a, (byte) 0x03)) {
                EF_WorkAddress = readSelectedEFBinary();

            }
        }
    }

    public byte[] internalAuthentication(byte[] challenge) throws MiddlewareException {
        // Lc 0x0a covers the two bytes 00 02 plus the challenge, so the challenge must be 8 bytes
        // long.
        byte[] apdu = {0, (byte) 0x88, 0, 0, 0x0a, 0, 0x02};
        apdu = Utils.mergeByteArrays(apdu, challenge);
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public void readRootCertificate() throws MiddlewareException {
        if (selectEF((byte) 0x02, (byte) 0x06)) {
            byte[] data = readSelectedEFBinary();
            if (data != null) EF_RootCertificate = data;
        }
    }

    public byte[] getEF_HolderSignatureImage() {
        return EF_HolderSignatureImage;
    }

    public byte[] getEF_HomeAddress() {
        return EF_HomeAddress;
    }

    public byte[] getEF_WorkAddress() {
        return EF_WorkAddress;
    }
}
