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
        byte[] apdu = {(byte) (0x80 & 0xff), (byte) (0xca & 255), 0x01, (byte) (0x42 & 255), 0x01};
        ResponseAPDU response = executeAPDU(apdu);
        if (((byte) response.getSW1() == (byte) 0x90) && ((byte) response.getSW2()) == (byte) 0x00) {
            byte[] result = processResponse(response);
            return result;
        }
        return null;
    }

    public byte[] getMOCAppletState() throws MiddlewareException {
        byte[] apdu = {(byte) (0x80 & 0xff), (byte) (0xca & 255), 0x01, (byte) (0x41 & 255), 0x01};
        ResponseAPDU response = executeAPDU(apdu);
        if (((byte) response.getSW1() == (byte) 0x90) && ((byte) response.getSW2()) == (byte) 0x00) {
            byte[] result = processResponse(response);
            return result;
        }
        return null;
    }

    public byte[] getMOCSerialNumber() throws MiddlewareException {
        byte[] apdu = {(byte) (0x80 & 0xff), (byte) (0xca & 255), 0x01, (byte) (0x40 & 255), 0x08};
        ResponseAPDU response = executeAPDU(apdu);
        if (((byte) response.getSW1() == (byte) 0x90) && ((byte) response.getSW2()) == (byte) 0x00) {
            byte[] result = processResponse(response);
            return result;
        }
        return null;
    }

    public byte[] getBiometricInformationTemplateGroup() throws MiddlewareException
    {
        byte[] apdu = {(byte) (0x80 & 0xff), (byte) (0xca & 255), (byte) (0x7f & 0xff), (byte) (0x61 & 0xff), (byte) (0xfd & 0xff)};
        ResponseAPDU response = executeAPDU(apdu);
        if (((byte) response.getSW1() == (byte) 0x90) && ((byte) response.getSW2()) == (byte) 0x00) {
            return  response.getBytes();
        }
        return null;
    }
}
