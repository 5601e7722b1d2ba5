/*
 * Queries status and identity values from the match-on-card applet with GET DATA commands (class
 * 80, instruction CA). Each method sends one fixed APDU and returns null unless the card answers
 * 90 00. The first three pass the response through processResponse, while the biometric template
 * query returns the raw response.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;

import javax.smartcardio.Card;
import javax.smartcardio.ResponseAPDU;

public class MOCApplication extends SmartCardApplication {

    public MOCApplication(Card card)
    {
        this.card = card;
    }
    public boolean selectApplication() throws MiddlewareException {
       return selectApplication((byte) 0x03);
    }

    public byte[] getMaxFailedMatch() throws MiddlewareException {
        // Tag 0142 with a one-byte expected length. The state query (0141, 1 byte) and the
        // serial-number query (0140, 8 bytes) differ only in tag and length.
        byte[] apdu = {(byte) 0x80, (byte) 0xca, 0x01, 0x42, 0x01};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] getMOCAppletState() throws MiddlewareException {
        byte[] apdu = {(byte) 0x80, (byte) 0xca, 0x01, 0x41, 0x01};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] getMOCSerialNumber() throws MiddlewareException {
        byte[] apdu = {(byte) 0x80, (byte) 0xca, 0x01, 0x40, 0x08};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] getBiometricInformationTemplateGroup() throws MiddlewareException
    {
        // Tag 7F61 with an expected length of 0xfd (253) bytes.
        byte[] apdu = {(byte) 0x80, (byte) 0xca, 0x7f, 0x61, (byte) 0xfd};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            // getBytes returns the whole response including the two status bytes, unlike the
            // processResponse path used by the other methods.
            return  response.getBytes();
        }
        return null;
    }
}
