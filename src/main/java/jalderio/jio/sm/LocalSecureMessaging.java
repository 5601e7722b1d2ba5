/*
 * Keeps one channel session's state in fields, so the calls have to come in order.
 * pkiMutualAuthentication stores the card's challenge and fresh host random values, and
 * pkiGenerateSessionKeys checks the card's answer and sets the session keys and send sequence
 * counter. After that, each command is wrapped by pkiBuildSMCommand and its response checked by
 * verifyMac, and each of the two steps the counter once. closeSMContexts drops all of this state.
 * Byte strings pass in and out as chars widened to 0 to 255 and are narrowed back with the same
 * utilities.
 */
package jalderio.jio.sm;

import jalderio.ae.exceptions.ErrorCodes;
import jalderio.ae.exceptions.MiddlewareException;
import jalderio.ae.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

/**
 * The PKI application's secure channel computed in this JVM: device authentication with the
 * channel's static 3DES keys (CWA 14890-1), then ISO 7816-4 secure messaging under the session
 * keys.
 */
public class LocalSecureMessaging {
    // the channel's static keys and this host's serial number; the card holds the same keys
    private static final byte[] K_ENC = HexFormat.of().parseHex("4A1B6C2D8E3F50617283A4B5C6D7E8F9");
    private static final byte[] K_MAC = HexFormat.of().parseHex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
    private static final byte[] SN_IFD = HexFormat.of().parseHex("0000000000000001");

    /**
     * Source of the fresh RND.IFD and K.IFD of each authentication.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Set by pkiMutualAuthentication and read by pkiGenerateSessionKeys to check the card's answer
     * and to form the key seed and the counter.
     */
    private byte[] rndICC, rndIFD, kIFD;

    /**
     * Session keys and send sequence counter; null outside a session, and verifyMac reports a null
     * counter as an invalid MAC.
     */
    private byte[] sessionEnc, sessionMac, ssc;

    /**
     * The host's cryptogram for MUTUAL AUTHENTICATE: 3DES-CBC of RND.IFD, SN.IFD, RND.ICC, SN.ICC
     * and K.IFD (64 bytes), then their retail MAC (8 bytes).
     */
    public char[] pkiMutualAuthentication(char[] challenge, char[] iccSerialNumber)
            throws MiddlewareException {
        rndICC = Utils.ToByteArray(challenge);
        // 8 random bytes and 32 bytes of key material, new for each authentication.
        rndIFD = new byte[8];
        kIFD = new byte[32];
        random.nextBytes(rndIFD);
        random.nextBytes(kIFD);
        // With an 8-byte challenge and an 8-byte card serial number the plaintext is 8+8+8+8+32 =
        // 64 bytes, a multiple of the 8-byte block that NoPadding requires.
        byte[] e = crypt(Cipher.ENCRYPT_MODE, K_ENC,
                concat(rndIFD, SN_IFD, rndICC, Utils.ToByteArray(iccSerialNumber), kIFD));
        // The 64-byte cryptogram followed by its 8-byte MAC, 72 bytes in all.
        return Utils.ToCharArray(concat(e, mac(K_MAC, e)));
    }

    /**
     * Checks the card's cryptogram (RND.ICC, SN.ICC, RND.IFD, SN.IFD, K.ICC) and derives the
     * session keys from K.IFD xor K.ICC; returns them, the encryption key first.
     */
    public char[] pkiGenerateSessionKeys(char[] response_from_mutual_auth) throws MiddlewareException {
        byte[] response = Utils.ToByteArray(response_from_mutual_auth);
        // The MAC over the first 64 bytes is checked before anything is decrypted.
        if (response.length != 72
                || !Arrays.equals(mac(K_MAC, Arrays.copyOf(response, 64)), Arrays.copyOfRange(response, 64, 72)))
            throw new MiddlewareException(ErrorCodes.E_PKI_MUTUAL_AUTHENTICATION_FAILED);
        byte[] s = crypt(Cipher.DECRYPT_MODE, K_ENC, Arrays.copyOf(response, 64));
        // The plaintext holds RND.ICC at 0-7, SN.ICC at 8-15, RND.IFD at 16-23, SN.IFD at 24-31
        // and K.ICC at 32-63; both random values must match those of this session.
        if (!Arrays.equals(Arrays.copyOf(s, 8), rndICC) || !Arrays.equals(Arrays.copyOfRange(s, 16, 24), rndIFD))
            throw new MiddlewareException(ErrorCodes.E_PKI_MUTUAL_AUTHENTICATION_FAILED);
        // Seed of K.IFD xor K.ICC, so each side's key material goes into the session keys.
        byte[] seed = new byte[32];
        for (int i = 0; i < 32; i++)
            seed[i] = (byte) (kIFD[i] ^ s[32 + i]);
        // Counter 1 gives the encryption key and counter 2 the MAC key.
        sessionEnc = deriveKey(seed, 1);
        sessionMac = deriveKey(seed, 2);
        // Counter of 8 bytes: the last four of RND.ICC, then the last four of RND.IFD; e.g. ..A1
        // A2 A3 A4 and ..B1 B2 B3 B4 give A1 A2 A3 A4 B1 B2 B3 B4.
        ssc = concat(Arrays.copyOfRange(rndICC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8));
        return Utils.ToCharArray(concat(sessionEnc, sessionMac));
    }

    /**
     * Wraps a plain command: its data in DO 87, its Le in DO 97, their MAC in DO 8E.
     */
    public char[] pkiBuildSMCommand(char[] command) throws MiddlewareException {
        CommandAPDU plain = new CommandAPDU(Utils.ToByteArray(command));
        // Setting bits 0x0C in the CLA marks secure messaging; e.g. CLA 00 becomes 0C.
        byte[] header = {(byte) (plain.getCLA() | 0x0C), (byte) plain.getINS(), (byte) plain.getP1(), (byte) plain.getP2()};
        byte[] do87 = new byte[0];
        if (plain.getNc() > 0)
            do87 = tlv(0x87, concat(new byte[]{0x01}, crypt(Cipher.ENCRYPT_MODE, sessionEnc, pad(plain.getData()))));
        byte[] do97 = plain.getNe() > 0 ? new byte[]{(byte) 0x97, 0x01, (byte) plain.getNe()} : new byte[0];
        // The counter steps once before the command MAC and again in verifyMac before the response
        // MAC.
        increment(ssc);
        // The MAC input is counter, padded header, DO 87 and DO 97; mac pads the whole input
        // again.
        byte[] body = concat(do87, do97, tlv(0x8E, mac(sessionMac, concat(ssc, pad(header), do87, do97))));
        // Lc is the body length in one byte, and the trailing Le 00 asks for whatever the card
        // returns.
        return Utils.ToCharArray(concat(header, new byte[]{(byte) body.length}, body, new byte[]{0x00}));
    }

    /**
     * Checks the MAC of a response's data objects and unwraps it: the plain data, then the status
     * word from DO 99.
     */
    public char[] verifyMac(char[] macData) throws MiddlewareException {
        byte[] response = Utils.ToByteArray(macData);
        byte[] data = new byte[0], status = null, mac = null;
        int macStart = 0;
        // Walks TLVs with one-byte lengths; a value running past the end is clipped to the bytes
        // present.
        for (int i = 0; i + 1 < response.length; i += 2 + (response[i + 1] & 0xff)) {
            byte[] value = Arrays.copyOfRange(response, i + 2, Math.min(response.length, i + 2 + (response[i + 1] & 0xff)));
            if (response[i] == (byte) 0x87)
                data = value;
            else if (response[i] == (byte) 0x99)
                status = value;
            else if (response[i] == (byte) 0x8E) {
                mac = value;
                // The response MAC covers every byte before DO 8E, so its offset is kept.
                macStart = i;
            }
        }
        // A response with no session, no DO 99 or no DO 8E is rejected as an invalid MAC.
        if (ssc == null || status == null || mac == null)
            throw new MiddlewareException(ErrorCodes.E_PKI_SM_MAC_INVALID);
        increment(ssc);
        if (!Arrays.equals(mac, mac(sessionMac, concat(ssc, Arrays.copyOf(response, macStart)))))
            throw new MiddlewareException(ErrorCodes.E_PKI_SM_MAC_INVALID);
        if (data.length > 0)
            data = unpad(crypt(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(data, 1, data.length)));
        // The status word goes last, so callers can read the result as a response APDU.
        return Utils.ToCharArray(concat(data, status));
    }

    public long closeSMContexts() throws MiddlewareException {
        rndICC = rndIFD = kIFD = sessionEnc = sessionMac = ssc = null;
        // Always returns 0.
        return 0;
    }

    private static byte[] deriveKey(byte[] seed, int counter) throws MiddlewareException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(seed);
            // SHA-1 of the seed followed by the counter as 4 big-endian bytes; the first 16 of its
            // 20 bytes form a two-key 3DES key.
            return Arrays.copyOf(sha1.digest(new byte[]{0, 0, 0, (byte) counter}), 16);
        } catch (GeneralSecurityException ex) {
            throw new MiddlewareException(ex);
        }
    }

    // 3DES-CBC with a zero IV; the 16-byte key is K1 K2 K1
    private static byte[] crypt(int mode, byte[] key, byte[] data) throws MiddlewareException {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            // The 16-byte key is made 24 bytes by repeating its first 8. Data not a multiple of 8
            // makes doFinal throw, which becomes a MiddlewareException.
            cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new MiddlewareException(ex);
        }
    }

    // ISO 9797-1 MAC algorithm 3 (retail MAC) with padding method 2
    private static byte[] mac(byte[] key, byte[] data) throws MiddlewareException {
        try {
            byte[] padded = pad(data);
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
            // Last CBC block under the key's first half.
            byte[] h = Arrays.copyOfRange(des.doFinal(padded), padded.length - 8, padded.length);
            Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
            single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
            // Decrypt with the second half, then encrypt with the first.
            h = single.doFinal(h);
            single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            return single.doFinal(h);
        } catch (GeneralSecurityException ex) {
            throw new MiddlewareException(ex);
        }
    }

    private static byte[] pad(byte[] data) {
        // Always adds at least one byte: 5 bytes become 8, and 8 bytes become 16.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        // Stops at the last nonzero byte, the 0x80 marker, which copyOf then drops; e.g. 41 42 80
        // 00 00 00 00 00 gives 41 42.
        while (end > 0 && data[end] == 0)
            end--;
        return Arrays.copyOf(data, end);
    }

    private static void increment(byte[] counter) {
        // Big-endian increment with carry: ..00 FF becomes ..01 00, and all FF wraps to all zeros.
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--)
            ;
    }

    private static byte[] tlv(int tag, byte[] value) {
        // One-byte length, so values are at most 255 bytes.
        return concat(new byte[]{(byte) tag, (byte) value.length}, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
