/*
 * Reads card production data from the card manager applet with GET DATA commands and derives a
 * card version from it. getCardVersion builds on getCPLCTag0101. Both data reads return null
 * unless the card answers 90 00.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;

import javax.smartcardio.Card;
import javax.smartcardio.ResponseAPDU;

public class CMApplication extends SmartCardApplication {
    public static final int CARD_V1 = 1;
    public static final int CARD_V2 = 2;

    public CMApplication(Card card) {
        this.card = card;
    }

    public boolean selectApplication() throws MiddlewareException {
        return selectApplication((byte) 0xff);
    }


    public byte[] getCPLCTag0101() throws MiddlewareException {
        // GET DATA for tag 0101, expecting 0x13 (19) bytes.
        byte[] apdu = {(byte) 0x80, (byte) 0xca, 0x01, 0x01, 0x13};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public byte[] getCPLC() throws MiddlewareException {
        // GET DATA for tag 9F7F, expecting 0x2d (45) bytes.
        byte[] apdu = {(byte) 0x80, (byte) 0xca, (byte) 0x9F, 0x7F, 0x2d};
        ResponseAPDU response = executeAPDU(apdu);
        if (response.getSW1() == 0x90 && response.getSW2() == 0x00) {
            return processResponse(response);
        }
        return null;
    }

    public int getCardVersion() throws MiddlewareException {
        byte[] tag0101 = getCPLCTag0101();
        if (tag0101 == null) return 0;
        // Bytes 12 and 13 must be 0x00 and then ASCII '0' for version 1, or 0x00 and then '1' for
        // version 2. Anything else, or a null read, yields 0, so a non-null response needs at
        // least 14 bytes.
        if (tag0101[12] == 0x00 && tag0101[13] == '0') return CARD_V1;
        else if (tag0101[12] == 0x00 && tag0101[13] == '1') return CARD_V2;
        else return 0;
    }
}
