/*
 * Sends commands to one card application over the card's basic channel. Subclasses select
 * themselves, then select elementary files and read them. selectEF parses the file's FCP and keeps
 * its size in selectedEFSize, which readSelectedEFBinary then uses, so an EF must be selected
 * before it is read, and each read follows the latest successful select. Every command goes
 * through executeAPDU, which turns javax.smartcardio failures into a MiddlewareException with code
 * E_UNEXPECTED_EXCEPTION, while a status word other than 9000 only yields false or null.
 */
package jalderio.jio.applications;

import jalderio.ae.exceptions.MiddlewareException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * An application of the card, selected by its AID, with its elementary files.
 */
public abstract class SmartCardApplication {
    /** Every application's AID is this prefix and one byte of its own. */
    public static final byte[] AID_PREFIX = {(byte) 0xA0, 0x00, 0x00, 0x07, 0x77, 0x01, 0x00};

    /**
     * Never assigned in this class; every command is sent on its basic channel, so it has to be
     * set before the first call.
     */
    protected Card card;

    // size of the selected EF, from its FCP
    private int selectedEFSize;

    /**
     * Each application selects itself here; CardInfoFacade.select relies on it and turns false
     * into E_SELECT_APPLICATION_FAILED.
     */
    public abstract boolean selectApplication() throws MiddlewareException;

    public boolean selectApplication(byte applicationID) throws MiddlewareException {
        // SELECT by DF name (INS A4, P1 04), with Lc 8 and the AID as data: 13 bytes with no Le,
        // and apdu[0] and apdu[3], the CLA and P2, keep their default 0. E.g. ID 0x02 gives data
        // A0 00 00 07 77 01 00 02.
        byte[] apdu = new byte[5 + AID_PREFIX.length + 1];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) (AID_PREFIX.length + 1);
        System.arraycopy(AID_PREFIX, 0, apdu, 5, AID_PREFIX.length);
        apdu[apdu.length - 1] = applicationID;
        return isSuccess(executeAPDU(apdu));
    }

    /**
     * SELECT of a DF under the current DF (P1 01), with P2 0C asking for no response data and 00
     * fileID as the file ID; only the status word matters.
     */
    public boolean selectApplicationDF(byte fileID) throws MiddlewareException {
        byte[] apdu = {0x00, (byte) 0xA4, 0x01, 0x0C, 0x02, 0x00, fileID};
        return isSuccess(executeAPDU(apdu));
    }

    /**
     * SELECT of an EF under the current DF (P1 02), with P2 04 and Le 00 asking for its FCP, which
     * is parsed below.
     */
    public boolean selectEF(byte fileID1, byte fileID2) throws MiddlewareException {
        byte[] apdu = {0x00, (byte) 0xA4, 0x02, 0x04, 0x02, fileID1, fileID2, 0x00};
        ResponseAPDU response = executeAPDU(apdu);
        if (!isSuccess(response))
            return false;
        // FCP: 62 L, then tag 80 (or 81) with the file's size
        byte[] fcp = processResponse(response);
        // Reset only after a successful select, so a refused select keeps the previous EF's size;
        // when no size tag is found the size stays 0.
        selectedEFSize = 0;
        // Steps over each TLV as tag, one-byte length and value. E.g. 62 0A 82 01 01 80 02 01 F4
        // skips 82 at index 2, lands on 80 at index 5 and yields 0x01F4 = 500.
        for (int i = 2; i + 1 < fcp.length; i += 2 + (fcp[i + 1] & 0xff)) {
            if (fcp[i] == (byte) 0x80 || fcp[i] == (byte) 0x81) {
                for (int j = 0; j < (fcp[i + 1] & 0xff); j++)
                    selectedEFSize = (selectedEFSize << 8) | (fcp[i + 2 + j] & 0xff);
                // Only the first size tag counts.
                break;
            }
        }
        return true;
    }

    public byte[] readSelectedEFBinary() throws MiddlewareException {
        // Before any successful selectEF the size is 0, and the result is an empty array.
        return readSelectedEFBinaryLen(selectedEFSize);
    }

    /**
     * Reads len bytes of the selected EF from its start; null when the card refuses.
     */
    public byte[] readSelectedEFBinaryLen(int len) throws MiddlewareException {
        // A length of 0 returns an empty array without sending any command.
        byte[] data = new byte[len];
        for (int offset = 0; offset < len; ) {
            // READ BINARY asks for at most 255 bytes at a time; e.g. len 600 reads 255, 255 and 90
            // bytes at offsets 0, 255 and 510.
            int chunk = Math.min(len - offset, 0xFF);
            // The offset goes big-endian into P1-P2 and the chunk size into Le.
            byte[] apdu = {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) chunk};
            ResponseAPDU response = executeAPDU(apdu);
            byte[] result = processResponse(response);
            // An empty answer also ends the read, since the offset would not move and the loop
            // would never finish.
            if (!isSuccess(response) || result.length == 0)
                return null;
            System.arraycopy(result, 0, data, offset, Math.min(result.length, len - offset));
            // Advances by what the card actually returned, so a short answer is followed by a read
            // at the next offset, while the clipped copy above keeps a longer answer from
            // overrunning data.
            offset += result.length;
        }
        return data;
    }

    public ResponseAPDU executeAPDU(byte[] apdu) throws MiddlewareException {
        // CommandAPDU rejects a malformed array with IllegalArgumentException, and transmit throws
        // IllegalStateException once the card is disconnected; these and CardException all become
        // code E_UNEXPECTED_EXCEPTION.
        try {
            return card.getBasicChannel().transmit(new CommandAPDU(apdu));
        } catch (CardException | IllegalArgumentException | IllegalStateException ex) {
            throw new MiddlewareException(ex);
        }
    }

    public byte[] processResponse(ResponseAPDU response) {
        // Only the data, without the two status bytes.
        return response.getData();
    }

    private static boolean isSuccess(ResponseAPDU response) {
        // Only 9000 counts as success; warnings such as 61xx or 62xx are treated as failures.
        return response.getSW() == 0x9000;
    }
}
