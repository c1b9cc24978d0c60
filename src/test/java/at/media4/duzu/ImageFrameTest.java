/*
 * Fills an ImageFrame twice, first from a 300 x 200 PNG file and then from the bytes of a 120 x 80
 * PNG. Each time the button must sit at index 0 and imgPanel at index 1. The frame must resize to
 * fit each image.
 */
package at.media4.duzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imageIsShownUnderTheButtonAndReplaced() throws Exception {
		File png = tmp.newFile("inserat.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", small);

		ImageFrame frame = new ImageFrame();
		try {
			frame.setInseratImage(png);
			assertEquals("DU ist OK, freigeben!", ((JButton) frame.getContentPane().getComponent(0)).getText());
			assertSame(frame.imgPanel, frame.getContentPane().getComponent(1));
			// Frame size is the image plus a fixed margin: 300 x 200 gives 320 x 300, i.e. 20
			// wider and 100 taller.
			assertEquals(320, frame.getWidth());
			assertEquals(300, frame.getHeight());

			frame.setInseratImage(small.toByteArray());
			// Replacing the image must swap the panel rather than add a third component; 120 x 80
			// gives 140 x 180, the same +20 / +100.
			assertEquals(2, frame.getContentPane().getComponentCount());
			assertSame(frame.imgPanel, frame.getContentPane().getComponent(1));
			assertEquals(140, frame.getWidth());
			assertEquals(180, frame.getHeight());

			frame.setVisible(true);
			// Only after setVisible is the panel laid out, so a zero width here would mean it
			// never got space.
			assertFalse(frame.imgPanel.getSize().width == 0);
		} finally {
			// dispose in finally releases the window even when an assertion above fails.
			frame.dispose();
		}
	}
}
