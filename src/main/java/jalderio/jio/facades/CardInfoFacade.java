/*
 * Answers each question by creating a new application object over the same card, selecting it and
 * calling one of its getters. Every call therefore sends a fresh SELECT and leaves that
 * application selected on the card, which the other facades must allow for. select is shared with
 * them, and it throws E_SELECT_APPLICATION_FAILED rather than hand back an application that is not
 * selected.
 */
package jalderio.jio.facades;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.jio.applications.CMApplication;
import jalderio.jio.applications.IDApplication;
import jalderio.jio.applications.SmartCardApplication;

import javax.smartcardio.Card;

/**
 * What the card tells of itself: its version and CPLC (card manager) and its serial numbers (ID
 * application).
 */
public class CardInfoFacade {
    private Card card;

    public CardInfoFacade(Card card) {
        this.card = card;
    }

    /**
     * Generic, so that callers can chain the concrete application's methods; the argument itself
     * is returned once its select succeeds.
     */
    static <T extends SmartCardApplication> T select(T application) throws MiddlewareException {
        if (!application.selectApplication())
            throw new MiddlewareException(ErrorCodes.E_SELECT_APPLICATION_FAILED);
        return application;
    }

    public int getCardVersion() throws MiddlewareException {
        // Leaves the card manager selected; callers that go on to another application have to
        // select it after this call.
        return select(new CMApplication(card)).getCardVersion();
    }

    public byte[] getCPLC0101() throws MiddlewareException {
        return select(new CMApplication(card)).getCPLCTag0101();
    }

    public byte[] getCPLC9F7F() throws MiddlewareException {
        return select(new CMApplication(card)).getCPLC();
    }

    public byte[] getCardSerialNumber() throws MiddlewareException {
        return select(new IDApplication(card)).getCardSerialNumber();
    }

    public byte[] getChipSerialNumber() throws MiddlewareException {
        return select(new IDApplication(card)).getChipSerialNumber();
    }

    public byte[] getIssuerSerialNumber() throws MiddlewareException {
        return select(new IDApplication(card)).getIssuerSerialNumber();
    }

    public byte[] getIssuerReferenceNumber() throws MiddlewareException {
        return select(new IDApplication(card)).getIssuerReferenceNumber();
    }
}
