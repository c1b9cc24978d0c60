package h2.tools.pdf;

import java.awt.image.BufferedImage;

public class ImageTools {

	/**
	 * True when every pixel is a grey tone, i.e. red, green and blue are equal.
	 */
	public static boolean isBlackAndWhiteOnly(BufferedImage img) {
		// Stops at the first coloured pixel; an image with no pixels counts as grey.
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				// The alpha byte is ignored.
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				if (r != g || g != b)
					return false;
			}
		}
		return true;
	}
}
