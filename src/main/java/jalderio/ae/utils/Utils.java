package jalderio.ae.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HexFormat;

public class Utils {

	/**
	 * Each byte of the file as a char from 0 to 255; null when the file can't be read.
	 */
	public static char[] ReadAllChars(String path) {
		try {
			return ToCharArray(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Widens each byte to a char from 0 to 255; null stays null.
	 */
	public static char[] ToCharArray(byte[] data) {
		if (data == null)
			return null;
		char[] chars = new char[data.length];
		for (int i = 0; i < data.length; i++)
			chars[i] = (char) (data[i] & 0xff);
		return chars;
	}

	public static byte[] ToByteArray(char[] data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		return bytes;
	}

	public static String ByteArrayToHex(byte[] data, String separator) {
		return data == null ? null : HexFormat.ofDelimiter(separator).withUpperCase().formatHex(data);
	}

	public static byte[] Base64ToByteArray(String data) throws IOException {
		try {
			return Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static String ByteArrayToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
