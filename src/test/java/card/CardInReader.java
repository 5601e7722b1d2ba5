/*
 * Test helper that drives a card served over a local socket to the PC/SC terminal named "Virtual
 * PCD 00 00". insert starts the card on its own thread and waits for the terminal to report it,
 * and remove closes it and waits for it to go. perso and keyStore give tests the card's
 * personalisation values and key store, read from the files under DIR.
 */
package card;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Reader;
import java.security.KeyStore;
import java.util.HexFormat;
import java.util.Properties;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Puts the card stand-in into the first virtual reader, and takes it out again.
 */
public class CardInReader {
    /**
     * Directory of the personalisation files; perso and keyStore always read from here, even when
     * insert was given another directory.
     */
    public static final String DIR = "stubs/card/personalisation";

    private static final Properties perso = new Properties();

    public static IdentityCard insert(int version) throws Exception {
        return insert(DIR, version);
    }

    public static IdentityCard insert(String dir, int version) throws Exception {
        IdentityCard card = new IdentityCard(dir, version);
        // Connects to the virtual reader's port on this machine before the card thread starts
        // serving.
        card.connect("localhost", 35963);
        new Thread(card).start();
        // Waits up to 10 seconds for the card to show up in the terminal.
        if (!terminal().waitForCardPresent(10000))
            throw new IllegalStateException("the card stand-in is not in the reader");
        return card;
    }

    public static void remove(IdentityCard card) throws Exception {
        if (card != null) {
            card.close();
            // Waits up to 10 seconds; the result is ignored.
            terminal().waitForCardAbsent(10000);
        }
    }

    public static CardTerminal terminal() {
        return TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00");
    }

    /** A value of the card's personalisation. */
    public static byte[] perso(String key) throws Exception {
        // Loaded once and cached for every later call in the JVM.
        if (perso.isEmpty()) {
            try (Reader in = new FileReader(DIR + "/card.properties")) {
                perso.load(in);
            }
        }
        // Values are stored as hex and returned as bytes.
        return HexFormat.of().parseHex(perso.getProperty(key));
    }

    public static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Read anew on each call.
        try (FileInputStream in = new FileInputStream(DIR + "/card.p12")) {
            keyStore.load(in, "cardstand-in".toCharArray());
        }
        return keyStore;
    }
}
