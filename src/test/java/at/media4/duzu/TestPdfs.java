package at.media4.duzu;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

/** Test PDFs made with iText. */
public class TestPdfs {

	/**
	 * PDF points per millimetre: 72 per inch over 25.4 mm per inch, about 2.835.
	 */
	public static final float MM = 72f / 25.4f;
	public static final float AD_WIDTH = 90 * MM;
	public static final float AD_HEIGHT = 60 * MM;

	/**
	 * One A4 page: a filled 90 x 60 mm advert box with a headline and, gapMm below it, the
	 * footer line.
	 */
	public static File advert(File file, BaseColor fill, float gapMm, String footer) throws Exception {
		Document d = new Document(PageSize.A4);
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(file));
		d.open();
		PdfContentByte cb = w.getDirectContent();
		cb.setColorFill(fill);
		// The box spans 50 to 140 mm across and 150 to 210 mm up from the bottom left; A4 is 297
		// mm high.
		cb.rectangle(50 * MM, 150 * MM, AD_WIDTH, AD_HEIGHT);
		cb.fill();
		// Headline baseline at 190 mm, inside the box, 107 mm below the top edge.
		text(cb, BaseColor.WHITE, 18, "Grosser Ausverkauf", 55 * MM, 190 * MM);
		// The footer baseline lies gapMm under the box's bottom edge: gap 30 puts it at 120 mm,
		// gap 8 at 142 mm.
		text(cb, BaseColor.BLACK, 8, footer, 50 * MM, (150 - gapMm) * MM);
		d.close();
		return file;
	}

	/** One page of the given size per entry, each with a line of text near its top. */
	public static File pages(File file, Rectangle... sizes) throws Exception {
		// The document needs a size when it is made, so sizes must not be empty.
		Document d = new Document(sizes[0]);
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(file));
		d.open();
		for (int i = 0; i < sizes.length; i++) {
			// setPageSize only affects pages begun afterwards, so it must come before newPage.
			d.setPageSize(sizes[i]);
			d.newPage();
			// The text sits 20 mm below each page's own top.
			text(w.getDirectContent(), BaseColor.BLACK, 12, "Seite " + (i + 1), 20 * MM, sizes[i].getHeight() - 20 * MM);
		}
		d.close();
		return file;
	}

	static void text(PdfContentByte cb, BaseColor color, float size, String text, float x, float y) throws Exception {
		cb.beginText();
		cb.setColorFill(color);
		// Helvetica is a standard PDF font and is not embedded here.
		cb.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false), size);
		cb.showTextAligned(Element.ALIGN_LEFT, text, x, y, 0);
		cb.endText();
	}
}
