package jalderio.ae.readersmgt;

import jalderio.ae.UAEIDCardLibJavaWrapper;
import jalderio.ae.exceptions.MiddlewareException;

/**
 * A reader connected through the middleware; the containers work on the card in it.
 */
public class PCSCReader {
	private long cardHandle;

	public PCSCReader(String readerName) throws MiddlewareException {
		cardHandle = UAEIDCardLibJavaWrapper.MW_Connect(readerName);
		if (cardHandle < 0) {
			throw new MiddlewareException(cardHandle);
		}
	}

	public long getCardHandle() {
		return cardHandle;
	}
}
