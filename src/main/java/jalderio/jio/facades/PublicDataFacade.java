/*
 * Reads the ID application's public data on demand. Each readPublicData call creates and selects a
 * new ID application object, then has it read EF IDN_CN and each EF whose flag is set. The object
 * is kept only once every read has returned, and each getter delegates to the kept object. Getters
 * called before the first complete read return null.
 */
package jalderio.jio.facades;

import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.applications.IDApplication;

import javax.smartcardio.Card;

/**
 * The ID application's public data: readPublicData reads the EFs asked for, and the getters give
 * them until the next read; an EF not read is null.
 */
public class PublicDataFacade {
    private Card card;

    /**
     * The application object from the last read that completed; null until then, which is why
     * every getter checks it.
     */
    private IDApplication id;

    public PublicDataFacade(Card card) {
        this.card = card;
    }

    public void readPublicData(boolean photography, boolean nonModifiableData,
            boolean modifiableData, boolean signatureImage, boolean address,
            boolean rootCertificate) throws MiddlewareException {
        IDApplication application = CardInfoFacade.select(new IDApplication(card));
        // Read on every call, whatever the flags.
        application.readIDN_CN();
        if (photography) application.readPhotography();
        if (nonModifiableData) application.readCardHolderPersonalData();
        if (modifiableData) application.readCardHolderData();
        if (signatureImage) application.readHolderSignatureImage();
        if (rootCertificate) application.readRootCertificate();
        // last: it leaves the application's root for the address DF
        if (address) application.readAddress();
        // Assigned only after all reads have returned, so a read that throws leaves the previous
        // results in place.
        id = application;
    }

    public byte[] getEF_IDN_CN() throws MiddlewareException {
        // Returns what the kept application read; a flag left false on the last read leaves its EF
        // unread there.
        return id == null ? null : id.getEF_IDN_CN();
    }

    public byte[] getEF_Photography() throws MiddlewareException {
        return id == null ? null : id.getEF_Photography();
    }

    public byte[] getEF_ModifiableData() throws MiddlewareException {
        return id == null ? null : id.getEF_ModifiableData();
    }

    public byte[] getEF_NonModifiableData() throws MiddlewareException {
        return id == null ? null : id.getEF_NonModifiableData();
    }

    public byte[] getEF_RootCertificate() throws MiddlewareException {
        return id == null ? null : id.getEF_RootCertificate();
    }

    public byte[] getEF_HolderSignatureImage() throws MiddlewareException {
        return id == null ? null : id.getEF_HolderSignatureImage();
    }

    public byte[] getEF_HomeAddress() throws MiddlewareException {
        return id == null ? null : id.getEF_HomeAddress();
    }

    public byte[] getEF_WorkAddress() throws MiddlewareException {
        return id == null ? null : id.getEF_WorkAddress();
    }
}
