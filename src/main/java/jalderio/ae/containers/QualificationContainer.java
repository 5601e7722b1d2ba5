package jalderio.ae.containers;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.readersmgt.PCSCReader;
import jalderio.ae.utils.Utils;

/**
 * A qualification container class. Provides functionality that can be carried out on Qualification files
 *
 */
public class QualificationContainer {
    private PCSCReader reader;

    /**
     * default constructor
     * @param reader PCSCReader object
     */
    public QualificationContainer(PCSCReader reader) {
        this.reader = reader;
    }

    /**
     * This API is used to generate and store 16 bytes (32 hexa characters) of value of any symmetric’s key (AES, 3DES, DES)
     * @param keyFileID The DF of the key to be filled up
     * @param keyNumber Integer from 1 to 20 of the key to be created under the DF
     * @param keyValue The value of the 16 bytes of the key (array of 16 bytes)
     * @throws MiddlewareException
     */
    public void createKey(byte keyFileID, byte keyNumber, byte[] keyValue) throws MiddlewareException {
        char[] keyVal = Utils.ToCharArray(keyValue);
        long status = UAEIDCardLibJavaWrapper.MW_QualificationCreateKey(reader.getCardHandle(),keyFileID,keyNumber,keyVal);
        if(status < 0) {
            throw new MiddlewareException(status);
        }
    }

    /**
     * This API is used to generate and store 16 bytes (32 hexa characters) of value of PIN
     * @param pinNumber Integer from 1 to 40 of the key to be created
     * @param pinValue The value of the 16 bytes PIN code (array of 16 bytes)
     * @throws MiddlewareException
     */
    public void createPin(byte pinNumber, byte[] pinValue) throws MiddlewareException {
        char[] pinVal = Utils.ToCharArray(pinValue);
        long status = UAEIDCardLibJavaWrapper.MW_QualificationCreatePIN(reader.getCardHandle(),pinNumber,pinVal);
        if(status < 0) {
            throw new MiddlewareException(status);
        }
    }

    /**
     * This API is used in order to define a new EF that contains general purpose data.
     * @param fileID The EF ID
     * @param readAC Read access condition
     * @param updateAC Update access condition
     * @param fileSize Size of the file
     * @throws MiddlewareException
     */
    public void createDataFile(byte fileID, FAC readAC, FAC updateAC, int fileSize) throws MiddlewareException {
        long status = UAEIDCardLibJavaWrapper.MW_QualificationCreateDataFile(reader.getCardHandle(),fileID,readAC,updateAC,fileSize);
        if(status < 0) {
            throw new MiddlewareException(status);
        }
    }

    /**
     * This API is used in order to update data in currently selected data file.
     * @param fileID The EF ID
     * @param pinNumber PIN ID
     * @param pinValue PIN value of 16 bytes
     * @param keyFileID Key File ID (AES, 3DES, DES)
     * @param keyNumber Key number (1 - 20)
     * @param keyValue Key value of 16 bytes
     * @param offset Int offset value
     * @param data byte data to be inserted
     * @throws MiddlewareException
     */
    public void updateData(byte fileID, byte pinNumber, byte[] pinValue, byte keyFileID, byte keyNumber, byte[] keyValue, int offset, byte[] data) throws MiddlewareException {
        char[] keyVal = Utils.ToCharArray(keyValue);
        char[] pinVal = Utils.ToCharArray(pinValue);
        char[] dataVal = Utils.ToCharArray(data);
        long status = UAEIDCardLibJavaWrapper.MW_QualificationUpdateBinary(reader.getCardHandle(),fileID,pinNumber,pinVal,keyFileID,keyNumber,keyVal,offset,dataVal);
        if(status < 0) {
            throw new MiddlewareException(status);
        }
    }

    /**
     * This API is used in order to read data from currently selected data file.
     * @param fileID The EF ID
     * @param pinNumber PIN ID
     * @param pinValue PIN value of 16 bytes
     * @param keyFileID Key File ID (AES, 3DES, DES)
     * @param keyNumber Key number (1 - 20)
     * @param keyValue Key value of 16 bytes
     * @param offset Int offset value
     * @param size byte data length to be read
     * @throws MiddlewareException
     */
    public byte[] readData(byte fileID, byte pinNumber, byte[] pinValue, byte keyFileID, byte keyNumber, byte[] keyValue, int offset, int size) throws MiddlewareException{
        char[] keyVal = Utils.ToCharArray(keyValue);
        char[] pinVal = Utils.ToCharArray(pinValue);
        char[] data = UAEIDCardLibJavaWrapper.MW_QualificationReadBinary(reader.getCardHandle(),fileID,pinNumber,pinVal,keyFileID,keyNumber,keyVal,offset,size);
        if(data == null) {
            throw new MiddlewareException(UAEIDCardLibJavaWrapper.MW_GetLastErrorStatus());
        }
        return Utils.ToByteArray(data);
    }

    /**
     * This API is used in order to make the EF file access conditions is set to NEVER (for read and update access conditions) (freeze access conditions)
     * @param fileID The EF ID
     * @param lockUpdate true to freeze
     * @param lockRead true for freeze
     * @throws MiddlewareException
     */
    public void freezeAccessConditions(byte fileID, boolean lockUpdate, boolean lockRead) throws MiddlewareException {
        long status = UAEIDCardLibJavaWrapper.MW_QualificationFreezeAccessConditions(reader.getCardHandle(),fileID,lockUpdate,lockRead);
        if(status < 0) {
            throw new MiddlewareException(status);
        }
    }
}
