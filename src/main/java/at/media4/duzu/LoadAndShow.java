package at.media4.duzu;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel that paints one image; its preferred size is the image's size. Without an image
 * (null) the panel stays empty.
 */
public class LoadAndShow extends JPanel {

	private static final long serialVersionUID = 1L;
	private final BufferedImage img;

	public LoadAndShow(BufferedImage img) {
		this.img = img;
		// Without an image the panel keeps its default preferred size and gets no room from the
		// image.
		if (img != null)
			setPreferredSize(new Dimension(img.getWidth(), img.getHeight()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Clears the background first, so nothing painted earlier shows around the image.
		super.paintComponent(g);
		if (img != null)
			g.drawImage(img, 0, 0, this);
	}
}
