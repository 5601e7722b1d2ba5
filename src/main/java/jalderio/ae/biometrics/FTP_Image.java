/*
 * Carries one fingerprint image as raw pixel chars with its width, height, finger index and
 * quality. getInstance fills one from a file, and setPixels is what marks the image as loaded.
 */
package jalderio.ae.biometrics;

import jalderio.ae.utils.Utils;

public class FTP_Image {

	private char[] Pixels;
	private int Width;
	private int Height;
	private int FingerIndex;
	private int Quality;
	/**
	 * Set to true by every setPixels call, even one passing null, and nothing here sets it back.
	 */
	private boolean ImageLoaded = false;

	public int getFingerIndex() {
		return FingerIndex;
	}

	public void setFingerIndex(int fingerIndex) {
		this.FingerIndex = fingerIndex;
	}

	public int getHeight() {
		return Height;
	}

	public void setHeight(int height) {
		this.Height = height;
	}

	public char[] getPixels() {
		return Pixels;
	}

	public void setPixels(char[] pixels) {
		ImageLoaded = true;
		this.Pixels = pixels;
	}

	public int getWidth() {
		return Width;
	}

	public void setWidth(int width) {
		this.Width = width;
	}

	public static FTP_Image getInstance(String path, int fingerIndex) {
		FTP_Image Image = new FTP_Image();
		// The size is fixed at 256 wide by 400 high, which is 102400 pixels, whatever length the
		// file has.
		Image.setHeight(400);
		Image.setWidth(256);
		Image.setFingerIndex(fingerIndex);
		Image.setPixels(Utils.ReadAllChars(path));
		return Image;
	}

	public int getQuality() {
		return Quality;
	}

	public void setQuality(int quality) {
		Quality = quality;
	}

	public boolean isImageLoaded() {
		return ImageLoaded;
	}

}
