/*
 * Marks the client-side secure-messaging contract; it adds nothing to SecureMessagingInterface.
 */
package jalderio.ae.sm.transactions;

public interface SecureMessagingClientInterface extends SecureMessagingInterface {
}
