/*
 * Builds small advert PDFs with TestPdfs and feeds them to DUZULauncher. Run on one file, main
 * must write a ".clip.pdf" cut to the 90 x 60 mm box and a non-empty ".preview.pdf" beside the
 * input. In ALLE mode, run twice, it must not clip its own clips again. clipPDF is checked for
 * refusing a footer 8 mm below the box and for reading the colour and the footer's two fields.
 * Other tests check JPEGs per page in page order, the Ghostscript rating, and the text strips
 * printed to stdout.
 */
package at.media4.duzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DUZULauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesClipOfTheAdvertAndPreview() throws Exception {
		// A 30 mm gap between box and footer is the normal case;
		// footerTooCloseToTheAdvertIsRefused uses 8 mm to get a refusal.
		File ad = TestPdfs.advert(tmp.newFile("ad.pdf"), BaseColor.RED, 30, "Inserat 4711   MM / GR");

		DUZULauncher.main(new String[] { "config", ad.getPath() });

		// The clip lands next to the input, named as the input plus ".clip.pdf", and must match
		// the drawn box within one point.
		Rectangle clip = new PdfReader(new File(tmp.getRoot(), "ad.pdf.clip.pdf").getPath()).getPageSize(1);
		assertEquals(TestPdfs.AD_WIDTH, clip.getWidth(), 1f);
		assertEquals(TestPdfs.AD_HEIGHT, clip.getHeight(), 1f);
		assertTrue(new File(tmp.getRoot(), "ad.pdf.preview.pdf").length() > 0);
	}

	@Test
	public void wholeFolderModeRunTwiceLeavesItsClipsAlone() throws Exception {
		TestPdfs.advert(tmp.newFile("ad.pdf"), BaseColor.RED, 30, "Inserat 4711   MM / GR");
		// The second run finds the first run's ad.pdf.clip.pdf in the folder, so it shows whether
		// outputs get picked up as inputs.
		for (int run = 0; run < 2; run++) {
			// ALLE reads the working directory, so the program runs in its own JVM there.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), DUZULauncher.class.getName(), "config", "ALLE")
					.directory(tmp.getRoot()).inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		assertTrue(new File(tmp.getRoot(), "ad.pdf.clip.pdf").exists());
		// No clip of a clip may appear after two runs.
		assertFalse(new File(tmp.getRoot(), "ad.pdf.clip.pdf.clip.pdf").exists());
	}

	@Test
	public void footerTooCloseToTheAdvertIsRefused() throws Exception {
		File ad = TestPdfs.advert(tmp.newFile("near.pdf"), BaseColor.RED, 8, "Inserat 4711   MM / GR");
		try {
			DUZULauncher.clipPDF(ad, false);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Problem beim Beschneiden"));
		}
	}

	@Test
	public void colourAndFooterAreRead() throws Exception {
		// From the footer "Inserat 12 AB, CD", the part before the comma becomes MaKUBE ("AB") and
		// the part after it becomes MaGrafik ("CD").
		DUZULauncher.ClipFinalResult red = DUZULauncher
				.clipPDF(TestPdfs.advert(tmp.newFile("red.pdf"), BaseColor.RED, 30, "Inserat 12 AB, CD"), true);
		assertEquals(DUZULauncher.COLORSPACE.COLORED, red.getColorFormat());
		assertEquals("AB", red.getMaKUBE());
		assertEquals("CD", red.getMaGrafik());
		assertNotNull(ImageIO.read(new ByteArrayInputStream(red.getImageData())));

		DUZULauncher.ClipFinalResult grey = DUZULauncher
				.clipPDF(TestPdfs.advert(tmp.newFile("grey.pdf"), BaseColor.DARK_GRAY, 30, "Inserat 13 MM / GR"), false);
		// Dark grey fill has equal red, green and blue, so this advert is rated BLACKWHITE, while
		// the red one is rated COLORED.
		assertEquals(DUZULauncher.COLORSPACE.BLACKWHITE, grey.getColorFormat());
	}

	@Test
	public void everyPageBecomesAJpegInPageOrder() throws Exception {
		File pdf = TestPdfs.pages(tmp.newFile("two.pdf"), PageSize.A6, PageSize.A6.rotate());
		// The result is copied into an ArrayList so that pages can be picked by index.
		List<byte[]> jpegs = new ArrayList<>(DUZULauncher.convertPDFtoJPEGallpages(DUZULauncher.readFile(pdf)));

		assertEquals(2, jpegs.size());
		BufferedImage first = ImageIO.read(new ByteArrayInputStream(jpegs.get(0)));
		BufferedImage second = ImageIO.read(new ByteArrayInputStream(jpegs.get(1)));
		// Page 1 is A6 upright and page 2 is A6 rotated, so the aspect of each JPEG shows that
		// page order is kept.
		assertTrue(first.getHeight() > first.getWidth());
		assertTrue(second.getWidth() > second.getHeight());
	}

	@Test
	public void ghostscriptOfThisSetupIsRated() {
		// This expects the Ghostscript installed where the tests run to be rated LATEST.
		assertEquals(DUZULauncher.GSVERSION.LATEST, DUZULauncher.isLatestGSVersion());
	}

	@Test
	public void textIsPrintedInStripsDownThePage() throws Exception {
		File ad = TestPdfs.advert(tmp.newFile("strips.pdf"), BaseColor.RED, 30, "Inserat 4711   MM / GR");
		Rectangle a4 = PageSize.A4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		try (PDDocument doc = PDDocument.load(ad)) {
			// getAllTextInSteps prints its findings, so System.out is swapped for a buffer and put
			// back in finally even when the call fails.
			System.setOut(new PrintStream(out, true));
			DUZULauncher.getAllTextInSteps(doc, new DUZULauncher.ClipResult(ad, a4.getWidth(), a4.getHeight(), null,
					a4.getWidth(), a4.getHeight()));
		} finally {
			System.setOut(stdout);
		}
		String log = out.toString();
		// Headline 107 mm and footer 177 mm below the top edge; 297 mm give the strips 0 to 285.
		assertTrue(log.contains("Region Text: foo105\t => >Grosser Ausverkauf"));
		// The strip labels fit 15 mm steps: 107 mm falls in the strip starting at 105, and 177 mm
		// in the one starting at 165.
		assertTrue(log.contains("Region Text: foo165\t => >Inserat 4711   MM / GR"));
		// 285 is the last 15 mm step below the 297 mm page height, so a strip at 300 must not be
		// set up.
		assertTrue(log.contains("Region Setup: foo285"));
		assertFalse(log.contains("Region Setup: foo300"));
	}
}
