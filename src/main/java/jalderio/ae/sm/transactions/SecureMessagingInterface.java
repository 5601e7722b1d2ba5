/*
 * Declares the secure-messaging operations a backend supplies: match-on-card and PKI session-key
 * generation, wrapping commands for secure messaging, mutual authentication, challenge generation,
 * PIN ciphering, authentication completion, fingerprint matching on a server and card status
 * checks. Buffers are passed as char arrays. Failures are reported as MiddlewareException.
 */
package jalderio.ae.sm.transactions;

import jalderio.ae.biometrics.FTP_Image;
import jalderio.ae.exceptions.MiddlewareException;

public interface SecureMessagingInterface {

    public char[] verifyMac(char[] macData) throws MiddlewareException;


    public char[] mocGenerateSessionKeys(char[] seed) throws MiddlewareException;

    public char[] mocBuildSMCommand(char[] command, char[] sessionKeys, int commandType) throws MiddlewareException;

    public char[] mocMutualAuthentication(char[] challenge, char[] MOC_CTR, char[] kMac) throws MiddlewareException;

    public char[] generateChallenge() throws MiddlewareException;

    public char[] generateCipheredPIN(char[] PIN, char[] challenge) throws MiddlewareException;

    /**
     * Unlike the other operations, this one returns a long status rather than a buffer.
     */
    public long closeSMContexts() throws MiddlewareException;

    /**
     * the basic complete authentication that validates the challenge and the returned cipher Text
     * @param attributeValue
     * @return
     * @throws MiddlewareException
     */
    public String completeAuthentication(byte[] attributeValue, byte[] challenge) throws MiddlewareException;
    /**
     * Validate using the Security provider challenge
     * @param attributeValue
     * @param SPChallengeString
     * @param Challenge
     * @return
     * @throws MiddlewareException
     */
    String completeAuthenticationWithSPChallenge(byte[] attributeValue, byte[] SPChallengeString, byte[] Challenge) throws MiddlewareException;

     public String matchOnServer(char[] minutiaType, FTP_Image ftpImage) throws MiddlewareException;


    public String checkCardStatus(char[] kdi, char[] kcv) throws MiddlewareException;

    /**
     * pkiGenerateSessionKeys and pkiBuildSMResetCommand both take the mutual-authentication
     * response, while pkiBuildSMCommand takes only the command.
     */
    public char[] pkiGenerateSessionKeys(char[] response_from_mutual_auth) throws MiddlewareException;

    public char[] pkiBuildSMCommand(char[] command) throws MiddlewareException;

    public char[] pkiBuildSMResetCommand(char[] command, char[] response_from_mutual_auth) throws MiddlewareException;

    char[] pkiMutualAuthentication(char[] challenge, char[] moc_ctr, char[] iccKmac) throws MiddlewareException;

    char[] generateFamilyBookCipheredPIN(char[] pin, char[] challenge) throws MiddlewareException;
}
