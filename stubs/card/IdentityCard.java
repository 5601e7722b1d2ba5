package card;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the identity card (a device), no part of the toolkit. It plays one card in the
 * vsmartcard virtual reader: it connects to vpcd (system properties vpcd.host and vpcd.port,
 * localhost:35963 by default) and answers the APDUs of the card's CM, ID, MOC and PKI
 * applications from the personalisation folder stubs/card/personalisation (card.dir).
 * card.version=1 makes it a V1 card, else it is a V2 card.
 */
public class IdentityCard implements Runnable, Closeable {
    private static final HexFormat HEX = HexFormat.of();

    private final Properties perso = new Properties();
    private final KeyStore keyStore;
    private final int version;
    private final SecureRandom random = new SecureRandom();
    private Socket socket;

    // what is selected: the application ("cm", "id", "moc", "pki"), its DF and the EF
    private String application, df, ef;
    private boolean fileKeyOpened;
    private int idPinTries = 3, pkiPinTries = 3;

    // the PKI application's session: challenge, secure channel, PIN, key and hash
    private byte[] rndICC, sessionEnc, sessionMac, ssc, digestInfo;
    private boolean pinVerified;
    private String keyAlias;

    public IdentityCard(String dir, int version) throws IOException, GeneralSecurityException {
        try (Reader in = new FileReader(dir + "/card.properties")) {
            perso.load(in);
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/" + perso.getProperty("pki.keystore"))) {
            keyStore.load(in, perso.getProperty("pki.storepass").toCharArray());
        }
        this.version = version;
        // EF_RootCertificate and the PKI application's certificates EF, padded to its size
        perso.setProperty("id.0206", HEX.formatHex(keyStore.getCertificate("root").getEncoded()));
        byte[] both = concat(keyStore.getCertificate("auth").getEncoded(), keyStore.getCertificate("sign").getEncoded());
        byte[] certificates = Arrays.copyOf(both, version == 1 ? 2800 : 3719);
        Arrays.fill(certificates, both.length, certificates.length, (byte) 0xFF);
        perso.setProperty("pki.0006", HEX.formatHex(certificates));
    }

    public static void main(String[] args) throws Exception {
        IdentityCard card = new IdentityCard(System.getProperty("card.dir", "stubs/card/personalisation"),
                Integer.getInteger("card.version", 2));
        card.connect(System.getProperty("vpcd.host", "localhost"), Integer.getInteger("vpcd.port", 35963));
        System.out.println("Card in the virtual reader; stop it to take the card out.");
        card.run();
    }

    public void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
    }

    /**
     * Answers vpcd until the connection ends: a 1-byte message is a control (0 power off, 1 power
     * on, 2 reset, 4 the ATR), a longer one a command APDU.
     */
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = null;
                if (message.length != 1)
                    answer = process(message);
                else if (message[0] == 4)
                    answer = bytes("atr");
                else
                    reset();
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException ex) {
            // vpcd or close() ended the connection: the card is out
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private void reset() {
        application = df = ef = null;
        fileKeyOpened = false;
        endSession();
    }

    private void endSession() {
        rndICC = sessionEnc = sessionMac = ssc = digestInfo = null;
        pinVerified = false;
        keyAlias = null;
    }

    private byte[] bytes(String key) {
        String value = perso.getProperty(key);
        return value == null ? null : HEX.parseHex(value);
    }

    private static byte[] sw(int sw, byte[]... data) {
        return concat(concat(data), new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    private byte[] process(byte[] apdu) {
        try {
            int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
            int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
            byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            int le = apdu.length == 5 ? apdu[4] & 0xff : 0;
            String p1p2 = String.format("%02X%02X", p1, p2);
            if (ins == 0xA4)
                return select(p1, data);
            if (application == null)
                return sw(0x6986);
            if ((cla & 0x0C) == 0x0C && application.equals("pki"))
                return secureMessaging(apdu, data);
            switch (application + ":" + ins) {
            case "cm:202": case "moc:202": // GET DATA
                byte[] object = bytes(application + "." + p1p2);
                if (object != null && p1p2.equals("0101"))
                    object[13] = (byte) (version == 1 ? '0' : '1');
                return object == null ? sw(0x6A88) : sw(0x9000, object);
            case "id:192": // card info
                byte[] info = bytes("id.info." + String.format("%02X", p2));
                return info == null ? sw(0x6A88) : sw(0x9000, info);
            case "id:176": case "pki:176": // READ BINARY
                return readBinary((p1 << 8) | p2, le == 0 ? 256 : le);
            case "id:40": // SELECT FILE KEY
                fileKeyOpened = Arrays.equals(data, bytes("id.fileKey"));
                return sw(fileKeyOpened ? 0x9000 : 0x6982);
            case "id:32": // VERIFY with the ciphered PIN
                if (idPinTries == 0)
                    return sw(0x6983);
                byte[] pin = Arrays.copyOf(bytes("id.pin"), 8);
                Arrays.fill(pin, bytes("id.pin").length, 8, (byte) 0xFF);
                if (Arrays.equals(crypt(Cipher.DECRYPT_MODE, bytes("id.pinKey"), data), pin)) {
                    idPinTries = 3;
                    return sw(0x9000);
                }
                return sw(--idPinTries == 0 ? 0x6983 : 0x63C0 | idPinTries);
            case "id:136": // INTERNAL AUTHENTICATE: 00 02, then the challenge
                if (data.length != 10)
                    return sw(0x6700);
                return sw(0x9000, crypt(Cipher.ENCRYPT_MODE, bytes("id.internalAuthKey"), Arrays.copyOfRange(data, 2, 10)));
            case "pki:132": // GET CHALLENGE
                endSession();
                rndICC = new byte[8];
                random.nextBytes(rndICC);
                return sw(0x9000, rndICC);
            case "pki:130": // MUTUAL AUTHENTICATE
                return mutualAuthenticate(data);
            case "pki:34": // MSE SET: A4 for the channel, B6 with the algorithm and the key for signing
                if (p2 != 0xB6)
                    return sw(0x9000);
                if (data.length != 6 || data[2] != (version == 1 ? 0x12 : 0x02) || data[5] < 1 || data[5] > 2)
                    return sw(0x6A80);
                keyAlias = data[5] == 1 ? "auth" : "sign";
                return sw(0x9000);
            case "pki:42": // PSO
                return performSecurityOperation(cla, p1p2, data);
            default:
                return sw(0x6D00);
            }
        } catch (GeneralSecurityException | RuntimeException ex) {
            return sw(0x6F00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) { // an application by its AID
            String aid = HEX.formatHex(data).toUpperCase();
            String prefix = perso.getProperty("aid.prefix");
            String name = !aid.startsWith(prefix) ? null : switch (aid.substring(prefix.length())) {
                case "FF" -> "cm";
                case "01" -> "id";
                case "03" -> "moc";
                case "02" -> version == 1 ? "pki" : null;
                case "04" -> version == 2 ? "pki" : null;
                default -> null;
            };
            if (name == null)
                return sw(0x6A82);
            reset();
            application = name;
            df = name;
            return sw(0x9000);
        }
        String path = (p1 == 0x01 ? application : df) + "." + HEX.formatHex(data).toUpperCase();
        if (p1 == 0x01 && perso.stringPropertyNames().stream().anyMatch(k -> k.startsWith(path + "."))) {
            df = path;
            return sw(0x9000);
        }
        byte[] file = bytes(path);
        if (p1 != 0x02 || file == null)
            return sw(0x6A82);
        ef = path;
        // FCP: the file's size in tag 80
        return sw(0x9000, new byte[]{0x62, 0x04, (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length});
    }

    private byte[] readBinary(int offset, int le) {
        byte[] file = ef == null ? null : bytes(ef);
        if (file == null)
            return sw(0x6986);
        if (ef.equals("id.0204") && !fileKeyOpened)
            return sw(0x6982);
        if (offset >= file.length)
            return sw(0x6B00);
        return sw(0x9000, Arrays.copyOfRange(file, offset, Math.min(file.length, offset + le)));
    }

    /**
     * Checks the host's cryptogram (RND.IFD, SN.IFD, RND.ICC, SN.ICC, K.IFD) and its MAC, answers
     * its own (RND.ICC, SN.ICC, RND.IFD, SN.IFD, K.ICC), and opens the session.
     */
    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] e = Arrays.copyOf(data, 64);
        if (rndICC == null || data.length != 72
                || !Arrays.equals(mac(bytes("pki.smMac"), e), Arrays.copyOfRange(data, 64, 72)))
            return sw(0x6300);
        byte[] s = crypt(Cipher.DECRYPT_MODE, bytes("pki.smEnc"), e);
        if (!Arrays.equals(Arrays.copyOfRange(s, 16, 24), rndICC))
            return sw(0x6300);
        byte[] rndIFD = Arrays.copyOf(s, 8);
        byte[] kICC = new byte[32];
        random.nextBytes(kICC);
        byte[] answer = crypt(Cipher.ENCRYPT_MODE, bytes("pki.smEnc"),
                concat(rndICC, bytes("id.info.A1"), rndIFD, Arrays.copyOfRange(s, 8, 16), kICC));
        byte[] seed = new byte[32];
        for (int i = 0; i < 32; i++)
            seed[i] = (byte) (s[32 + i] ^ kICC[i]);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sessionEnc = Arrays.copyOf(sha1.digest(concat(seed, new byte[]{0, 0, 0, 1})), 16);
        sessionMac = Arrays.copyOf(sha1.digest(concat(seed, new byte[]{0, 0, 0, 2})), 16);
        ssc = concat(Arrays.copyOfRange(rndICC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8));
        return sw(0x9000, answer, mac(bytes("pki.smMac"), answer));
    }

    /**
     * A command in secure messaging (DO 87, 97, 8E): VERIFY, or RESET RETRY COUNTER; the answer is
     * DO 99 with the status and DO 8E.
     */
    private byte[] secureMessaging(byte[] apdu, byte[] data) throws GeneralSecurityException {
        int macAt = -1;
        byte[] plain = new byte[0];
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xff)) {
            if (data[i] == (byte) 0x87)
                plain = crypt(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(data, i + 3, i + 2 + (data[i + 1] & 0xff)));
            if (data[i] == (byte) 0x8E)
                macAt = i;
        }
        if (ssc == null || macAt < 0)
            return sw(0x6988);
        increment(ssc);
        byte[] header = Arrays.copyOf(Arrays.copyOf(apdu, 4), 8);
        header[4] = (byte) 0x80;
        if (!Arrays.equals(mac(sessionMac, concat(ssc, header, Arrays.copyOf(data, macAt))),
                Arrays.copyOfRange(data, macAt + 2, macAt + 10))) {
            endSession();
            return sw(0x6988);
        }
        int end = plain.length - 1;
        while (end > 0 && plain[end] == 0)
            end--;
        plain = Arrays.copyOf(plain, Math.max(end, 0));
        int status;
        if (apdu[1] == 0x2C) { // RESET RETRY COUNTER
            pkiPinTries = 3;
            status = 0x9000;
        } else if (apdu[1] != 0x20) {
            status = 0x6D00;
        } else if (pkiPinTries == 0) {
            status = 0x6983;
        } else if (Arrays.equals(plain, bytes("pki.pin"))) {
            pkiPinTries = 3;
            pinVerified = true;
            status = 0x9000;
        } else {
            status = --pkiPinTries == 0 ? 0x6983 : 0x63C0 | pkiPinTries;
        }
        byte[] do99 = {(byte) 0x99, 0x02, (byte) (status >> 8), (byte) status};
        increment(ssc);
        return sw(status, do99, new byte[]{(byte) 0x8E, 0x08}, mac(sessionMac, concat(ssc, do99)));
    }

    /**
     * Signs the DigestInfo in DO 90 with PKCS#1 v1.5 under the key that MSE chose: at once on a
     * V1 card (80 2A 9E AC); on a V2 card 00 2A 90 A0 takes the hash and 00 2A 9E 9A signs it.
     */
    private byte[] performSecurityOperation(int cla, String p1p2, byte[] data) throws GeneralSecurityException {
        boolean takesHash = version == 1 ? cla == 0x80 && p1p2.equals("9EAC") : cla == 0 && p1p2.equals("90A0");
        if (takesHash) {
            if (data.length < 2 || data[0] != (byte) 0x90)
                return sw(0x6A80);
            digestInfo = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xff));
            if (version == 2)
                return sw(0x9000);
        } else if (version == 1 || cla != 0 || !p1p2.equals("9E9A")) {
            return sw(0x6A86);
        }
        if (!pinVerified || keyAlias == null || digestInfo == null)
            return sw(0x6982);
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign((PrivateKey) keyStore.getKey(keyAlias, perso.getProperty("pki.storepass").toCharArray()));
        signature.update(digestInfo);
        digestInfo = null;
        return sw(0x9000, signature.sign());
    }

    // 3DES-CBC with a zero IV; the 16-byte key is K1 K2 K1
    private static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    // retail MAC (ISO 9797-1 algorithm 3, padding method 2): DES-CBC under K1, then the last
    // block decrypted under K2 and encrypted under K1
    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] padded = Arrays.copyOf(concat(data, new byte[]{(byte) 0x80}), (data.length / 8 + 1) * 8);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] last = Arrays.copyOfRange(des.doFinal(padded), padded.length - 8, padded.length);
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"), new IvParameterSpec(new byte[8]));
        last = des.doFinal(last);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        return des.doFinal(last);
    }

    private static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--)
            ;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
