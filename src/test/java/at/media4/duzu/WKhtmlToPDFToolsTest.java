/*
 * Drives the wkhtmltopdf binary at /usr/bin/wkhtmltopdf on a small HTML page written to the
 * temporary folder. The local-file path must return a PDF whose page is under 1000 points per
 * side, and must remove both the HTML input and the PDF output file. The URL path must return data
 * that begins with a PDF header. It must reject both a null tool and a file that cannot be run.
 */
package at.media4.duzu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WKhtmlToPDFToolsTest {

	private static final File WKHTMLTOPDF = new File("/usr/bin/wkhtmltopdf");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File html() throws Exception {
		File html = tmp.newFile("inserat.html");
		Files.write(html.toPath(), "<html><body><h1>Inserat</h1><p>Text</p></body></html>".getBytes(StandardCharsets.UTF_8));
		return html;
	}

	@Test
	public void localHtmlBecomesOnePageClippedToItsContent() throws Exception {
		File html = html();
		File pdf = tmp.newFile("inserat.pdf");

		// The returned bytes are all that remains, since both files must be gone afterwards.
		byte[] data = WKhtmlToPDFTools.wkhtmltopdfLocal(WKHTMLTOPDF, html, pdf, null, true, false);

		Rectangle page = new PdfReader(data).getPageSize(1);
		assertTrue(page.getWidth() < 1000 && page.getHeight() < 1000);
		assertFalse(html.exists());
		assertFalse(pdf.exists());
	}

	@Test
	public void urlBecomesPdfAndMissingToolIsRefused() throws Exception {
		byte[] data = WKhtmlToPDFTools.wkhtmltopdfURL(WKHTMLTOPDF, "file://" + html().getAbsolutePath(), null, false);
		// ISO-8859-1 maps each byte to one char, so the first five bytes compare directly with the
		// "%PDF-" header.
		assertTrue(new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));

		// newFile makes an empty file without execute permission, so both entries fail the same
		// tool check as null.
		for (File tool : new File[] { null, tmp.newFile("not-executable") }) {
			try {
				WKhtmlToPDFTools.wkhtmltopdfURL(tool, "file:///", null, false);
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith("Kein WKHTMLTOPDF vorhanden"));
			}
		}
	}
}
