/*
 * Splits page 1 of a PDF into a grid of smaller sheets that print as a poster. main reads the
 * input file and asks Ghostscript's bbox device, through getBoundingBox, for the drawn area of
 * page 1. pdfPosterPrint then picks the sheet orientation that needs fewer sheets and places page
 * 1 on each sheet, shifted so that neighbouring sheets share an overlap strip. It stamps crop
 * marks and neighbour page numbers into those strips. getPNGImageFromPDF is a separate helper that
 * renders page 1 to a PNG with the same kind of Ghostscript call.
 */
package h2.tools.pdf;

import at.erven.java.tools.process.ProcessRunner;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosterPrinter {

	public static float GS_DOTS_PER_CM = 28.346457f;
	/**
	 * 28.346457 is 72/2.54, points per centimetre, so multiplying points by this factor gives
	 * millimetres (about 0.3528 mm per point), and GS_FACTOR_TO_DOTS turns millimetres back into
	 * points.
	 */
	public static float GS_FACTOR_TO_MM = 10.0f / GS_DOTS_PER_CM;
	public static float GS_FACTOR_TO_DOTS = GS_DOTS_PER_CM / 10.0f;
	
	/**
	 * Holds the four HiResBoundingBox numbers in the order Ghostscript prints them; pdfPosterPrint
	 * reads offset2 as the bottom, offset4 as the top and offset3 as the width.
	 */
	public static class ClipRectangle {
		/**
		 * The default-locale NumberFormat means toString output uses that locale's decimal
		 * separator.
		 */
		private final NumberFormat NF = NumberFormat.getInstance();
		
		public final float offset1;
		public final float offset2;
		public final float offset3;
		public final float offset4;
		
		public String toString() {
			return this.toString(1.0f);
		}

		/**
		 * Each offset is multiplied by factor before formatting, so passing GS_FACTOR_TO_MM prints
		 * millimetres instead of points.
		 */
		public String toString(float factor) {
			return new StringBuilder("ClipRect[")
			.append(NF.format(factor * this.offset1)).append(" / ")
			.append(NF.format(factor * this.offset2)).append(" / ")
			.append(NF.format(factor * this.offset3)).append(" / ")
			.append(NF.format(factor * this.offset4)).append("]")
			.toString();
		}
		
		public ClipRectangle(float offset1, float offset2, float offset3,
				float offset4) {
			super();
			this.offset1 = offset1;
			this.offset2 = offset2;
			this.offset3 = offset3;
			this.offset4 = offset4;
		}
		public float getOffset4() {
			return offset4;
		}
		public float getOffset1() {
			return offset1;
		}
		public float getOffset3() {
			return offset3;
		}
		public float getOffset2() {
			return offset2;
		}
		
	}
	
	/**
	 * The bbox device measures only page 1; getBoundingBox appends the input path after these
	 * options.
	 */
	public static String[] GHOSTSCRIPT_BBOX_OPTIONS = {
		"-dFirstPage=1",
		"-dLastPage=1",
		"-dPrinted",
		"-dSAFER",
		"-dNOPAUSE",
		"-dBATCH",
		"-sDEVICE=bbox"

	};

	/**
	 * getPNGImageFromPDF replaces the INFILE and OUTFILE placeholders with canonical paths; page 1
	 * is rendered as 24-bit colour at 150 dpi.
	 */
	public static String[] GHOSTSCRIPT_PNG_OPTIONS = {
		"-dFirstPage=1",
		"-dLastPage=1",
		"-dPrinted",
		"-dSAFER",
		"-dNOPAUSE",
		"-dBATCH",
		"-sDEVICE=png16m",
		"-r150",
		"-sOutputFile=OUTFILE",
		"INFILE",
	};
	
	/**
	 * UNIX_LINES makes only \n end a line, so the trailing \s* also absorbs a \r before it.
	 */
	public static Pattern GHOSTSCRIPT_BBOX_PATTERN = Pattern.compile(
			"^%%HiResBoundingBox:\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s*$",
			Pattern.MULTILINE | Pattern.UNIX_LINES);
	
	/** Sheet sizes in PostScript points (72 per inch). */
	public static final Map<String, Rectangle> PAGE_SIZES = new HashMap<String, Rectangle>();
	static {
		// Keys are matched exactly, so main rejects any other spelling, such as lowercase.
		PAGE_SIZES.put("A3", new Rectangle(842,1190));
		PAGE_SIZES.put("A4", new Rectangle(595, 842));
		PAGE_SIZES.put("A5", new Rectangle(421, 595));
		PAGE_SIZES.put("A6", new Rectangle(297.5f, 421));
		PAGE_SIZES.put("A7", new Rectangle(210.5f, 297.5f));
	}
	
	/**
	 * Builds the poster in memory and returns the new PDF bytes; overlap is in points and must be
	 * smaller than both sheet sides, or the page counts divide by zero or go negative.
	 */
	public static byte[] pdfPosterPrint(byte[] input, ClipRectangle clipData, Rectangle sheetSize, float overlap) throws Exception {

		ByteArrayInputStream pdfIN = new ByteArrayInputStream(input);
		PdfReader reader = new PdfReader(pdfIN);
		
		float clipLeftOffset = 0.0f;
		float clipBottomOffset = clipData.getOffset2();
		float origWidth = clipData.getOffset3();
		float origHeight = clipData.getOffset4() - clipData.getOffset2();
		float sheetWidth = sheetSize.getWidth();
		float sheetHeight = sheetSize.getHeight();
		
		//	portrait
		int countW1 = PosterPrinter.getPageCountForLength(origWidth, sheetWidth, overlap);
		int countH1 = PosterPrinter.getPageCountForLength(origHeight, sheetHeight, overlap);
		//	landscape
		int countW2 = PosterPrinter.getPageCountForLength(origWidth, sheetHeight, overlap);
		int countH2 = PosterPrinter.getPageCountForLength(origHeight, sheetWidth, overlap);
		
		int countW=0;
		int countH=0;
		float pageWidth=0;
		float pageHeight=0;
		
		// Ties go to portrait. Example: content 1000 x 700 on A4 with overlap 10 gives portrait 2
		// x 1 = 2 sheets and landscape 2 x 2 = 4 sheets, so portrait wins.
		if (countW1 * countH1 <= countW2 * countH2) {
			//	portrait
			countW = countW1;
			countH = countH1;
			pageWidth = sheetWidth;
			pageHeight = sheetHeight;
		} else {
			//	landscape
			countW = countW2;
			countH = countH2;
			pageWidth = sheetHeight;
			pageHeight = sheetWidth;
		}

		Rectangle pageSize = new Rectangle(pageWidth, pageHeight);
		Document document = new Document(pageSize);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PdfWriter writer = PdfWriter.getInstance(document, bout);
		document.open();
		PdfContentByte cb = writer.getDirectContent();
		
		PdfImportedPage page1 = writer.getImportedPage(reader, 1);
		BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
		// The grid covers countH*pageHeight minus the shared strips, which can exceed the content
		// height, so the surplus is pushed below the content to align the grid's top with the bbox
		// top.
		float globalHOffset = (origHeight + clipBottomOffset) - (countH * pageHeight - overlap * (countH - 1));
		// The loop starts with the top row so the output pages run left to right, top to bottom.
		for (int pageH = countH-1; pageH>=0; pageH--) { // reverse y
			// Each row moves up by pageHeight - overlap, so vertically adjacent sheets repeat an
			// overlap-high strip.
			float offsetH = -(pageH * pageHeight) + pageH * overlap - globalHOffset;
			for (int pageW = 0; pageW < countW; pageW++) {
				document.newPage();
				// Example: A4 portrait (595 wide) with overlap 10 starts column 1 at source x 585
				// and column 2 at 1170.
				float offsetW = -(pageW * pageWidth) + pageW * overlap + clipLeftOffset;
				
				// Identity scale; only the translation moves page 1, and content outside the sheet
				// is cut off by the page edge.
				cb.addTemplate(page1, 1, 0, 0, 1, offsetW, offsetH);
				cb.setLineWidth(1);
				
				// Example: countW 2, countH 3; the top-left sheet (pageH 2, pageW 0) is page 1,
				// the bottom-right sheet (pageH 0, pageW 1) is 2*2+1+1 = 6.
				int curPage = ((countH - pageH - 1) * countW) + pageW + 1;
				
				// Sheets below the top row have a sheet below them, whose marks and numbers go
				// into this sheet's bottom overlap strip.
				if (pageH > 0) {
					if (pageW > 0) {
						//	stamp bottom left page-number intersection
						cb.moveTo(0, overlap - 1);
						cb.lineTo(overlap - 1, overlap - 1);
						cb.lineTo(overlap - 1, 0);
						cb.stroke();
						cb.beginText();
						cb.setFontAndSize(bf, 6);
						// curPage - 1 is the left neighbour, printed in the bottom-left corner box
						// at 20% of the strip height.
						cb.showTextAligned(PdfContentByte.ALIGN_CENTER, (curPage - 1) + "", overlap * 0.5f, overlap * 0.2f, 0.0f);
						cb.endText();
					}
					//	stamp mid-bottom cross-page
					cb.moveTo(pageWidth * 0.5f - overlap * 0.5f, 0);
					cb.lineTo(pageWidth * 0.5f - overlap * 0.5f, overlap - 1);
					cb.lineTo(pageWidth * 0.5f + overlap * 0.5f, overlap - 1);
					cb.lineTo(pageWidth * 0.5f + overlap * 0.5f, 0);
					cb.stroke();
					cb.beginText();
					cb.setFontAndSize(bf, 6);
					// curPage + countW is the number of the sheet directly below.
					cb.showTextAligned(PdfContentByte.ALIGN_CENTER, (curPage + countW) + "", pageWidth * 0.5f, overlap * 0.2f, 0.0f);
					cb.endText();
					//	stamp own page number
					cb.beginText();
					cb.setFontAndSize(bf, 6);
					cb.showTextAligned(PdfContentByte.ALIGN_CENTER, "Seite " + (curPage), pageWidth * 0.25f, overlap * 0.2f, 0.0f);
					cb.endText();
				}
					
				// Sheets with a left neighbour get short ticks at the top and bottom of the
				// overlap line.
				if (pageW > 0) {
					//	stamp vertical overlap
					cb.moveTo(overlap - 1, 0);
					cb.lineTo(overlap - 1, overlap - 1);
					cb.stroke();
					cb.moveTo(overlap - 1, pageHeight - overlap - 1);
					cb.lineTo(overlap - 1, pageHeight);
					cb.stroke();
				}
				
				// Sheets with a row above get ticks at both side edges marking the top overlap
				// strip.
				if (pageH < (countH - 1)) {
					//  stamp horizontal overlap
					cb.moveTo(0, pageHeight - overlap - 1);
					cb.lineTo(overlap - 1, pageHeight - overlap - 1);
					cb.stroke();
					cb.moveTo(pageWidth, pageHeight - overlap - 1);
					cb.lineTo(pageWidth - overlap - 1, pageHeight - overlap - 1);
					cb.stroke();
				}

				// curPage + 1 is the right neighbour, printed in the bottom-right corner box.
				if (pageW < (countW - 1)) {
					//  stamp bottom right next-page number
					cb.moveTo(pageWidth, overlap - 1);
					cb.lineTo(pageWidth - overlap - 1, overlap - 1);
					cb.lineTo(pageWidth - overlap - 1, 0);
					cb.stroke();
					cb.beginText();
					cb.setFontAndSize(bf, 6);
					cb.showTextAligned(PdfContentByte.ALIGN_CENTER,  (curPage + 1) + "", pageWidth - overlap * 0.5f, overlap * 0.2f, 0.0f);
					cb.endText();
				}
				
			}
		}
		
		// Closing the document flushes the writer into bout; toByteArray before this would return
		// an incomplete PDF.
		document.close();
		
		return bout.toByteArray();
	}
	

	public static int getPageCountForLength(float origlen, float pagelen, float offset) {
		// Each extra sheet adds pagelen - offset of coverage. Example: 1000 on 595 with offset 10
		// gives ceil(990/585) = 2, and 2*595-10 = 1180 covers 1000.
		return Math.round((float) Math.ceil((origlen - offset) / (pagelen - offset)));
	}
	
	/**
	 * Copies in 4096-byte chunks until read reports no more data, then closes the stream it was
	 * given.
	 */
	private static byte[] readStreamBinary(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = in.read(buf)) > 0) {
			bout.write(buf, 0, len);
		}
		in.close();
		return bout.toByteArray();
	}
	
	public static void main(String[] args) {
		try {
			// Arguments in order: Ghostscript command, input PDF, output file or "-", and a
			// PAGE_SIZES key.
			if (args.length < 4) {
				printUsage("Too few arguments!");
				System.exit(1);
				throw new IllegalArgumentException();
			}
			String gsCommand = args[0];
			String fileNameIN = args[1];
			String fileNameOUT = args[2];
			String pageSize = args[3];
			if (PAGE_SIZES.get(pageSize) == null) {
				printUsage("Invalid page size: " + pageSize);
				throw new IllegalArgumentException();
			}
			
			File fileIN = new File(fileNameIN);
			InputStream fin = new BufferedInputStream(new FileInputStream(fileIN));
			OutputStream fout;
			// An OUTFILE of "-" writes the poster PDF to standard output; the log then goes to
			// stderr, so stdout carries the PDF alone.
			if ("-".equals(fileNameOUT)) {
				fout = System.out;
				System.setOut(System.err);
			}
			else {
				fout = new FileOutputStream(fileNameOUT);
			}
			
			byte[] pdfBytes = PosterPrinter.readStreamBinary(fin);
			// The PDF bytes come from the stream, but Ghostscript measures the same file by its
			// path.
			ClipRectangle bbox = PosterPrinter.getBoundingBox(fileIN, gsCommand);
			// The overlap is fixed at 10 points, about 3.5 mm.
			byte[] pdfOut = PosterPrinter.pdfPosterPrint(pdfBytes,  bbox, PAGE_SIZES.get(pageSize), 10f);
			
			fout.write(pdfOut);
			fout.close();
		}
		catch (Exception e) {
			// Any failure, including a Ghostscript error or a missing bbox line, prints the stack
			// trace and exits with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private static void printUsage(String error) {
		System.out.println("\nPosterPrinter (C) Max Muster, 2008\nUsage: java package.PosterPrinter GSCMD INFILE OUTFILE PAGESIZE\nFor OUTFILE, - means stdout.\n\n" + error + "\n\n");
	}
	
	/**
	 * Runs Ghostscript's bbox device on the file and returns the first HiResBoundingBox it
	 * reports, in points.
	 */
	public static ClipRectangle getBoundingBox (File file, String gsCommand) throws Exception {
		List<String> cmdarray = new ArrayList<String>();
		cmdarray.add(gsCommand);
		for (String p : GHOSTSCRIPT_BBOX_OPTIONS) {
			cmdarray.add(p);
		}
		cmdarray.add(file.getCanonicalPath());
		
		ProcessRunner pb = new ProcessRunner(30 * 1000, cmdarray.toArray(new String[]{}));
		// perform() is treated as an exit status: anything but zero throws with the captured
		// output.
		int gs_result = pb.perform();
		
		// The appended line break ends the captured text with a line terminator before the pattern
		// search.
		String gs_out = pb.getOutput() + "\r\n";
		String gs_err = pb.getError() + "\r\n";
		
		StringBuffer sbError = new StringBuffer();
		sbError.append("\n******* GS OUT ***********\n");
		sbError.append(gs_out);
		sbError.append("\n******* GS ERR ***********\n");
		sbError.append(gs_err);
		sbError.append("\n******* ****** ***********\n");
		// In "-" mode System.out is stderr by now, so this log never mixes into the PDF on stdout.
		System.out.print(sbError.toString());
		
		if (gs_result != 0) throw new IllegalArgumentException("Ghostscript run resulted in error! code=" + gs_result + "\n" + sbError.toString());
		
		// The bbox device writes its results to stderr, so only gs_err is searched.
		Matcher matcher = GHOSTSCRIPT_BBOX_PATTERN.matcher(gs_err);
		if (!matcher.find()) {
			throw new IllegalArgumentException("No ghostscript bbox pattern found!" + sbError.toString());
		}
		
		float f1 = Float.parseFloat(matcher.group(1));
		float f2 = Float.parseFloat(matcher.group(2));
		float f3 = Float.parseFloat(matcher.group(3));
		float f4 = Float.parseFloat(matcher.group(4));
		
		return new ClipRectangle(f1, f2, f3, f4);
	}
	
	/**
	 * Renders page 1 of fileIN as a PNG into fileOUT; nothing is returned, and a nonzero
	 * Ghostscript result throws.
	 */
	public static void getPNGImageFromPDF(File fileIN, File fileOUT, String gsCommand) throws Exception {		
		List<String> cmdarray = new ArrayList<String>();
		cmdarray.add(gsCommand);
		
		String inFileS = fileIN.getCanonicalPath();
		String outFileS = fileOUT.getCanonicalPath();
		
		for (String p : GHOSTSCRIPT_PNG_OPTIONS) {
			p = p.replace("INFILE", inFileS);
			p = p.replace("OUTFILE", outFileS);
			cmdarray.add(p);
		}
		cmdarray.add(fileIN.getCanonicalPath());
		
		ProcessRunner ps = new ProcessRunner(15 * 1000, cmdarray.toArray(new String[]{}));
		int gs_result = ps.perform();
		
		StringBuffer sbError = new StringBuffer();
		sbError.append("\n******* GS OUT ***********\n");
		sbError.append(ps.getOutput());
		sbError.append("\n******* GS ERR ***********\n");
		sbError.append(ps.getError());
		sbError.append("\n******* ****** ***********\n");
		System.out.print(sbError.toString());
		
		if (gs_result != 0) throw new IllegalArgumentException("Ghostscript run resulted in error! code=" + gs_result + "\n" + sbError.toString());
	}
	
}
