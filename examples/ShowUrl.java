import at.media4.duzu.DUZULauncher;
import at.media4.duzu.ImageFrame;
import at.media4.duzu.WKhtmlToPDFTools;

import java.io.File;

import javax.swing.JFrame;

/**
 * Example of the library parts: a URL becomes a one-page PDF (wkhtmltopdf), the PDF a JPEG
 * (Ghostscript), and the JPEG is shown in the approval window.
 */
public class ShowUrl {

	public static void main(String[] args) throws Exception {
		// args[0] is the URL, and the wkhtmltopdf path is fixed, so this only runs where the tool
		// sits in /usr/bin.
		byte[] pdf = WKhtmlToPDFTools.wkhtmltopdfURL(new File("/usr/bin/wkhtmltopdf"), args[0], null, true);
		byte[] jpeg = DUZULauncher.convertPDFtoJPEG(pdf);

		ImageFrame frame = new ImageFrame();
		// Closing the window ends the JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setInseratImage(jpeg);
		frame.setVisible(true);
	}
}
