/*
 * Shows one image in a window below an approval button. Each of the three setInseratImage
 * overloads (file, byte array or stream) ends in the stream variant, which decodes the image with
 * ImageIO, puts it in a new panel in place of the previous one and resizes the window to fit.
 */
package at.media4.duzu;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ImageFrame extends JFrame {

	private static final long serialVersionUID = -5038226028296214527L;
	JPanel imgPanel = null;

	public ImageFrame() {
		this.setLayout(new FlowLayout());
		this.add(new JButton("DU ist OK, freigeben!"));
	}
	
	public void setInseratImage(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			setInseratImage(in);
		}
	}
	
	public void setInseratImage(byte data[]) throws IOException {
		setInseratImage(new ByteArrayInputStream(data));
	}
	
	public void setInseratImage(InputStream data) throws IOException {
		// Removing the old panel first keeps exactly one image in the window when images are
		// replaced.
		if (imgPanel != null)
			remove(imgPanel);
		
		imgPanel = new LoadAndShow(ImageIO.read(data));
		add(imgPanel);
	    Dimension prefS = imgPanel.getPreferredSize();
	    // For a panel preferring 600x400 the window becomes 620x500.
	    setSize(prefS.width + 20, prefS.height + 100);
	}
}
