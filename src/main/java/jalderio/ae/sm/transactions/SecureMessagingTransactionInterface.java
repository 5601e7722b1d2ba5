/*
 * Adds a card-genuineness check that takes a certificate and an authentication response.
 */
package jalderio.ae.sm.transactions;

public interface SecureMessagingTransactionInterface extends SecureMessagingInterface {

    public char[] CheckCardGenuine(char[] moc_certificate, char[] InternalAuthenticationReponse);
}
