package jalderio.jio.readersmgt;

import jalderio.jio.facades.CardInfoFacade;
import jalderio.jio.facades.PKIFacade;
import jalderio.jio.facades.PublicDataFacade;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * One PC/SC reader and the card in it. The facades it hands out keep their state while the card
 * stays connected.
 */
public class CardReader {
    private CardTerminal terminal;

    private Card card;

    private CardInfoFacade cardInfo;
    private PublicDataFacade publicData;
    private PKIFacade pki;

    public CardReader(CardTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Connects to the card in the reader; false when there is none.
     */
    public boolean connect() {
        try {
            if (!terminal.isCardPresent())
                return false;
            card = terminal.connect("*");
        } catch (CardException ex) {
            return false;
        }
        cardInfo = new CardInfoFacade(card);
        publicData = new PublicDataFacade(card);
        pki = new PKIFacade(card, cardInfo);
        return true;
    }

    public void disconnect() {
        if (card != null) {
            try {
                card.disconnect(true);
            } catch (CardException ex) {
                // the card is gone already
            }
        }
        card = null;
    }

    public CardInfoFacade getCardInfo() {
        return cardInfo;
    }

    public PublicDataFacade getPublicDataFacade() {
        return publicData;
    }

    public PKIFacade getPKIFacade() {
        return pki;
    }
}
