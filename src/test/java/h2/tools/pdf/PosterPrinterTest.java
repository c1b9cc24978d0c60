/*
 * Tiles an advert PDF onto sheets with PosterPrinter. The main test gets the bounding box through
 * Ghostscript and prints the poster to stdout via "-". It checks that the output is a bare PDF and
 * that its page count equals the smaller of the portrait and landscape counts, worked out with
 * getPageCountForLength. It also checks that every page is exactly A7. The second test checks the
 * sheet-count formula at its edges and that pdfPosterPrint turns the sheet to fit the clip's
 * shape.
 */
package h2.tools.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.media4.duzu.DUZULauncher;
import at.media4.duzu.TestPdfs;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PosterPrinterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void advertIsTiledOverA7SheetsOnStdout() throws Exception {
		File ad = TestPdfs.advert(tmp.newFile("ad.pdf"), BaseColor.RED, 30, "Inserat 4711   MM / GR");
		PosterPrinter.ClipRectangle bbox = PosterPrinter.getBoundingBox(ad, "/usr/bin/gs");
		Rectangle a7 = PosterPrinter.PAGE_SIZES.get("A7");

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		PrintStream out = System.out;
		try {
			System.setOut(new PrintStream(stdout, true));
			// Arguments are the Ghostscript path, the input PDF, "-" for stdout as output, and the
			// sheet size name.
			PosterPrinter.main(new String[] { "/usr/bin/gs", ad.getPath(), "-", "A7" });
		} finally {
			System.setOut(out);
		}
		// stdout carries the PDF alone
		assertTrue(stdout.toString("ISO-8859-1").startsWith("%PDF-"));
		// The captured bytes are parsed as a PDF, which fails if anything else was printed along
		// with it.
		PdfReader poster = new PdfReader(stdout.toByteArray());

		// The tiled area is offset3 wide and offset4 - offset2 high: 2 x 1 portrait, 2 x 2 landscape.
		float width = bbox.offset3;
		float height = bbox.offset4 - bbox.offset2;
		int portrait = PosterPrinter.getPageCountForLength(width, a7.getWidth(), 10f)
				* PosterPrinter.getPageCountForLength(height, a7.getHeight(), 10f);
		int landscape = PosterPrinter.getPageCountForLength(width, a7.getHeight(), 10f)
				* PosterPrinter.getPageCountForLength(height, a7.getWidth(), 10f);
		assertEquals(2, portrait);
		assertEquals(4, landscape);
		// With 2 sheets upright against 4 turned, the poster must use the upright layout.
		assertEquals(portrait, poster.getNumberOfPages());
		for (int i = 1; i <= poster.getNumberOfPages(); i++) {
			// Sheets keep the A7 size with width below height, matching the upright choice.
			assertEquals(a7.getWidth(), poster.getPageSize(i).getWidth(), 0.01f);
			assertEquals(a7.getHeight(), poster.getPageSize(i).getHeight(), 0.01f);
		}
	}

	@Test
	public void sheetCountAndOrientation() throws Exception {
		// ceil((len - overlap) / (sheet - overlap)): exactly one sheet, just over, and two overlaps
		assertEquals(1, PosterPrinter.getPageCountForLength(595, 595, 10));
		// 586 / 585 is just over 1 and rounds up to 2.
		assertEquals(2, PosterPrinter.getPageCountForLength(596, 595, 10));
		// 1171 / 585 is just over 2, so one extra point past two overlapped sheets gives 3.
		assertEquals(3, PosterPrinter.getPageCountForLength(1181, 595, 10));

		Rectangle a4 = PosterPrinter.PAGE_SIZES.get("A4");
		PosterPrinter.ClipRectangle tall = new PosterPrinter.ClipRectangle(0, 0, 500, 800);
		PosterPrinter.ClipRectangle wide = new PosterPrinter.ClipRectangle(0, 0, 800, 500);
		// The 1000 x 1000 page is larger than both clips, so the clip alone decides the layout.
		byte[] input = pdfOfSize(1000, 1000);

		// On A4 (595 x 842), 500 x 800 needs 1 x 1 sheet upright but 1 x 2 turned, so one upright
		// page is expected.
		PdfReader portrait = new PdfReader(PosterPrinter.pdfPosterPrint(input, tall, a4, 10f));
		assertEquals(1, portrait.getNumberOfPages());
		assertEquals(a4.getWidth(), portrait.getPageSize(1).getWidth(), 0.01f);

		// For 800 x 500 it is the other way round: 2 x 1 upright, 1 x 1 turned, so the single page
		// has A4's height as its width.
		PdfReader landscape = new PdfReader(PosterPrinter.pdfPosterPrint(input, wide, a4, 10f));
		assertEquals(1, landscape.getNumberOfPages());
		assertEquals(a4.getHeight(), landscape.getPageSize(1).getWidth(), 0.01f);
	}

	private byte[] pdfOfSize(float w, float h) throws Exception {
		// newFile without a name gives a fresh, uniquely named file for each call.
		return DUZULauncher.readFile(TestPdfs.pages(tmp.newFile(), new Rectangle(w, h)));
	}
}
