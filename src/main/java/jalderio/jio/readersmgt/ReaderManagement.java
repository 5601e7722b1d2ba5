/*
 * Wraps the default PC/SC terminal factory. establishContext takes its terminal list, and
 * discoverReaders turns the readers present into CardReader objects. selectIDCardReader connects
 * to the first reader that holds a card, and closeContext disconnects every reader and drops both
 * fields. The calls depend on that order. The reader array is a snapshot and does not follow
 * readers that are plugged in or removed later.
 */
package jalderio.jio.readersmgt;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * The PC/SC readers of this machine.
 */
public class ReaderManagement {
    private CardTerminals terminals;

    private CardReader[] readers;

    public void establishContext() {
        terminals = TerminalFactory.getDefault().terminals();
    }

    public void discoverReaders() throws MiddlewareException {
        // Cleared first, so a failed listing leaves no readers from an earlier discovery.
        readers = null;
        try {
            // An empty list gives a zero-length array; a CardException becomes E_NO_PCSC_READERS.
            List<CardTerminal> list = terminals.list();
            readers = new CardReader[list.size()];
            for (int i = 0; i < readers.length; i++)
                readers[i] = new CardReader(list.get(i));
        } catch (CardException ex) {
            throw new MiddlewareException(ErrorCodes.E_NO_PCSC_READERS);
        }
    }

    public CardReader[] getReaders() {
        return readers;
    }

    /**
     * The first reader that holds a card, connected to it; null when no reader does.
     */
    public CardReader selectIDCardReader() {
        // Tries the readers in list order; connect returns false for an empty reader or a failed
        // connection, and the loop moves on.
        for (CardReader reader : readers) {
            if (reader.connect())
                return reader;
        }
        return null;
    }

    public void closeContext() throws MiddlewareException {
        if (readers != null) {
            for (CardReader reader : readers)
                reader.disconnect();
        }
        // Both are cleared, so establishContext and discoverReaders have to run again before the
        // next use.
        readers = null;
        terminals = null;
    }
}
