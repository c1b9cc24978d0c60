/*
 * Trims a PDF advert down to its printed content and builds a marked-up preview, using Ghostscript
 * for bounding boxes, rendering and re-writing, iText for rewriting pages and PDFBox for reading
 * footer text. clipPDF drives the path: clipIt trims page 1 to its bounding box and the text in
 * the bottom strip is parsed with PATTERN_Z2. If it matches, two more clipIt passes cut the footer
 * away and retrim, and clipItCopy then sets the original file's MediaBox to the final clip
 * rectangle when the size changed. Each clipIt pass writes a new file beside its input and hands
 * its clip rectangle to the next pass, which measures its bounding box relative to that rectangle.
 * The Ghostscript path is looked up once when the class loads and shared through GS and GSCOMMAND
 * by the methods that measure, render or convert.
 */
package at.media4.duzu;

import at.erven.java.tools.process.ProcessRunner;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;

import h2.tools.pdf.ImageTools;
import h2.tools.pdf.PosterPrinter;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripperByArea;

/**
 * All fields are static finals, so every method is called without an instance.
 */
public class DUZULauncher {

	/**
	 * Height of the bottom strip searched for footer text and the largest amount cut off the
	 * bottom when a footer is found; it is multiplied by PosterPrinter.GS_FACTOR_TO_DOTS before
	 * use as a page length.
	 */
	private static final float ADDITIONAL_BOTTOM_CROP_mm = 15.0f;

	/**
	 * Result of isLatestGSVersion for the Ghostscript found at class load; NOTFOUND when none was
	 * found.
	 */
	public static enum GSVERSION {
		LATEST, OK_ABER_ALT, OUTDATED, NOTFOUND, GEFAEHRLICH
	};

	/**
	 * Colour class of the rendered PNG: BLACKWHITE when ImageTools.isBlackAndWhiteOnly accepts the
	 * image, else COLORED.
	 */
	public static enum COLORSPACE {
		COLORED, BLACKWHITE
	};

	/**
	 * Absolute path of a found Ghostscript executable, paired with the entry of the version list
	 * it was matched against.
	 */
	public static class GsVersionDaten {
		public final String pfadGS;
		public final String version;

		public GsVersionDaten(String pfadGS, String version) {
			this.pfadGS = pfadGS;
			this.version = version;
		}

	}

	/**
	 * Outcome of one clipping pass: the written file, the size of its new page, the clip rectangle
	 * in the coordinates of the very first input page, and the page size of the file this pass
	 * read.
	 */
	public static class ClipResult {
		private final File file;
		private final float width;
		private final float height;
		/**
		 * Readable through getClips and also directly, as clipPDF does.
		 */
		final Rectangle clips;
		private final float origWidth;
		private final float origHeight;

		public Rectangle getClips() {
			return clips;
		}

		public ClipResult(File file, float width, float height, Rectangle clips, float origWidth, float origHeight) {
			this.file = file;
			this.width = width;
			this.height = height;
			this.clips = clips;
			this.origWidth = origWidth;
			this.origHeight = origHeight;
		}

		public File getFile() {
			return file;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}

		public float getOrigWidth() {
			return origWidth;
		}

		public float getOrigHeight() {
			return origHeight;
		}
	}

	/**
	 * Everything clipPDF hands back: the clipped PDF bytes, the PNG bytes or null, the clip size
	 * in millimetres, the conversion factor, the clip edges in original page units, the original
	 * page size, the parsed footer fields with the raw footer text, and the colour class.
	 */
	public static class ClipFinalResult {
		private final byte[] pdfData;
		private final byte[] imageData;
		private final float heightMM;

		private final float widthMM;
		private final float factorMM2pts;

		private final float clipBottom;
		private final float clipLeft;
		private final float clipTop;
		private final float clipRight;

		private final float clipOrigHeight;

		private final float clipOrigWidth;
		private final String maKuBe;
		private final String maGrafik;
		private final COLORSPACE colorFormat;

		private final String footerText;

		public byte[] getPdfData() {
			return pdfData;
		}

		public byte[] getImageData() {
			return imageData;
		}

		public ClipFinalResult(byte[] pdfData, byte[] imageData, float widthMM, float heightMM, float factorMM2pts,
				float clipLeft, float clipTop, float clipRight, float clipBottom, float clipOrigWidth,
				float clipOrigHeight, String maKuBe, String maGrafik, String footerText, COLORSPACE colorFormat) {
			this.pdfData = pdfData;
			this.imageData = imageData;
			this.heightMM = heightMM;
			this.widthMM = widthMM;
			this.factorMM2pts = factorMM2pts;

			this.clipLeft = clipLeft;
			this.clipTop = clipTop;
			this.clipRight = clipRight;
			this.clipBottom = clipBottom;

			this.clipOrigHeight = clipOrigHeight;
			this.clipOrigWidth = clipOrigWidth;
			this.maKuBe = maKuBe;
			this.maGrafik = maGrafik;
			this.footerText = footerText;
			this.colorFormat = colorFormat;
		}

		public float getHeightMM() {
			return heightMM;
		}

		public float getWidthMM() {
			return widthMM;
		}

		public float getFactorMM2pts() {
			return factorMM2pts;
		}

		public float getClipBottom() {
			return clipBottom;
		}

		public float getClipLeft() {
			return clipLeft;
		}

		public float getClipTop() {
			return clipTop;
		}

		public float getClipRight() {
			return clipRight;
		}

		public float getClipOrigHeight() {
			return clipOrigHeight;
		}

		public float getClipOrigWidth() {
			return clipOrigWidth;
		}

		public String getMaKUBE() {
			return maKuBe;
		}

		public String getMaGrafik() {
			return maGrafik;
		}

		public COLORSPACE getColorFormat() {
			return colorFormat;
		}

		public String getFooterText() {
			return footerText;
		}
	}

	/**
	 * Resolved once during class initialisation; PROCESS_TIMEOUT is a compile-time constant, so it
	 * already holds its value here although declared further down.
	 */
	public static final GsVersionDaten GS = getGsVersion();
	/**
	 * Null when no Ghostscript was found; generatePreviewPDFFromClip checks for this, the other
	 * callers pass the value on as it is.
	 */
	public static final String GSCOMMAND = GS == null ? null : GS.pfadGS;

	/**
	 * Matches a token pair at the end of a line: a 2–4 word-character token at line start or after
	 * whitespace, a slash or comma, then 2–3 word characters and only trailing space. For "Foo XY,
	 * ZZ" group 1 is "XY" and group 2 is "ZZ"; clipPDF stores group 1 as maKuBe and group 2 as
	 * maGrafik.
	 */
	private static final Pattern PATTERN_Z2 = Pattern.compile("(?:^|\\s+)(\\w{2,4})\\s*[/,]\\s*(\\w{2,3})\\s*$");

	/**
	 * Ghostscript pdfwrite options for the preview: screen-quality settings at 72 dpi with fonts
	 * embedded as subsets, run in batch mode without pausing.
	 */
	private static final String[] GS_OPTIONS_DESTROY = { "-dSAFER", "-dNOPAUSE", "-dBATCH", "-sDEVICE=pdfwrite",
			"-dCompatibilityLevel=1.4", "-dPDFSETTINGS=/screen", "-dLockDistillerParams=false", "-dEmbedAllFonts=true",
			"-dSubsetFonts=true", "-r72" };

	/**
	 * Timeout in milliseconds handed to every ProcessRunner this class creates.
	 */
	private static final long PROCESS_TIMEOUT = 1000L * 45; // ms

	/**
	 * Expects exactly two arguments, of which the second names one PDF or is ALLE. Each processed
	 * file gets a .clip.pdf and a .preview.pdf beside it, and the total run time is printed in
	 * milliseconds.
	 */
	public static void main(String[] args) {
		Calendar cStart = Calendar.getInstance();

		if (args == null || args.length != 2) {
			System.out.println("Falsche Anzahl Parameter (config pdf)");
			return;
		}

		try {
			ArrayList<File> liste = new ArrayList<File>();
			// "ALLE" processes every PDF in the working directory. Names containing "clipped" or
			// "preview" and names ending in ".clip.pdf" are skipped, so this tool's own output is
			// not clipped again.
			if ("ALLE".equals(args[1])) {
				File dir = new File(".");
				for (final File x : dir.listFiles()) {
					String n = x.getName().toLowerCase();
					if (n.endsWith(".pdf") && !n.contains("clipped") && !n.contains("preview") && !n.endsWith(".clip.pdf")) {
						liste.add(x);
					}
				}
			} else {
				liste.add(new File(args[1]));
			}
			for (File pdf : liste) {
				// Each file has its own try block, so one failing PDF is reported and the rest are
				// still processed.
				try {
					// No PNG is asked for here; clipPDF still renders one internally for the
					// colour check.
					ClipFinalResult clipPDF = clipPDF(pdf, false);

					System.out.println("GRAFIKER: " + clipPDF.getMaGrafik() + ", KUBE: " + clipPDF.getMaKUBE());

					// Alles beschnittene
					FileOutputStream fout = new FileOutputStream(
							new File(pdf.getParentFile(), pdf.getName() + ".clip.pdf"));
					fout.write(clipPDF.getPdfData());
					fout.close();

					// The preview is built from the clipped bytes, not from the source file.
					byte[] bout = generatePreviewPDFFromClip( clipPDF.getPdfData() );
					File fout1=new File(pdf.getParentFile(), pdf.getName() + ".preview.pdf");
					FileOutputStream fos=new FileOutputStream(fout1);
					fos.write(bout);
					fos.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar cEnd = Calendar.getInstance();
		System.out.println("\n*** RUNTIME: "
				+ NumberFormat.getInstance().format(cEnd.getTimeInMillis() - cStart.getTimeInMillis()));

	}

	/**
	 * Tries the Windows install layout first, newest listed version first; for each version every
	 * listed program folder is checked for gswin64c.exe before gswin32c.exe, and the first
	 * existing file wins. Otherwise /usr/bin/gs is run with -v and accepted only when its output
	 * contains a listed version string; an exception while running it skips that path. Returns
	 * null when nothing fits.
	 */
	private static synchronized GsVersionDaten getGsVersion() {

		String[] testVersionen = new String[] { "9.26", "9.21", "9.19", "9.18", "9.16", "9.15", "9.14", "9.10", "9.07",
				"9.06", "9.05", "9.04", "9.01", "9.00", "8.71", "8.70", "8.64" };
		String[] pfade = new String[] { "C:\\Programme\\", "C:\\Program Files\\", "C:\\Program Files (x86)\\",
				"C:\\Programme (x86)\\" };
		String[] cmd = new String[] { "gswin64c.exe", "gswin32c.exe" };

		for (String version : testVersionen) {
			for (String path : pfade) {
				for (String exe : cmd) {
					// Example: version 9.26 under C:\Program Files\ gives C:\Program
					// Files\gs\gs9.26\bin\gswin64c.exe.
					File f = new File(path + "gs\\gs" + version + "\\bin\\" + exe);
					if (f.exists()) {
						return new GsVersionDaten(f.getAbsolutePath(), version);
					}
				}
			}
		}
		String[] unixPath = new String[] { "/usr/bin/gs" };
		for (String path : unixPath) {
			System.out.println("GS UnixTest: " + path);
			File unixFile = new File(path);
			System.out.println("GS UnixTest: " + path + ", exists: " + unixFile.exists());
			if (unixFile.exists()) {
				String thePath = unixFile.getAbsolutePath();
				ProcessRunner gs = new ProcessRunner(PROCESS_TIMEOUT, thePath, "-v");
				int rr = -1;
				try {
					rr = gs.perform();
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				String back = gs.getOutput();
				System.out.println("GS UnixTest: " + path + ", back: " + back + ", rr=" + rr);
				// Substring test against the -v output, checked from newest to oldest, so the
				// first listed version found in the text decides.
				for (String version : testVersionen) {
					if (back.contains(version)) {
						System.out
								.println("GS UnixTest Return: " + path + ", back: " + back + ", version=" + version);
						return new GsVersionDaten(thePath, version);
					}
				}
				System.out.println("GS UnixTest: " + path + ", back: " + back + ", keine passende Version. Erlaubt waren: "
						+ Arrays.stream(testVersionen).collect(Collectors.toList()).toString());

			}
		}
		return null;
	}

	/**
	 * Writes the bytes to a temporary file because every clipping step works on files; the
	 * temporary input is removed in finally whether clipping returns or throws. The files clipIt
	 * writes land in the same temporary folder, beside it.
	 */
	public static ClipFinalResult clipPDF(byte[] pdf, boolean generateImage) throws Exception {
		File tmp = File.createTempFile("clipPDF", "pdf");
		FileOutputStream fout = new FileOutputStream(tmp);
		fout.write(pdf);
		fout.close();

		try {
			return clipPDF(tmp, generateImage);
		} finally {
			tmp.delete();
		}
	}

	public static ClipFinalResult clipPDF(File pdf, boolean generateImage) throws Exception {

		ArrayList<File> tempFilesToDelete = new ArrayList<>();
		// First pass: trim page 1 to its Ghostscript bounding box with no extra cut and no
		// previous clip.
		ClipResult stage1CR = clipIt(pdf, 0, 0, null);
		final File stage1 = stage1CR.getFile();
		tempFilesToDelete.add(stage1);
		System.out.println("--> ClipResult: size=" + stage1CR.getHeight() + " h x " + stage1CR.getWidth() + " w");

		// PDFBox reads the trimmed file so the footer strip is measured against the trimmed page
		// size.
		PDDocument pd = PDDocument.load(stage1);
		PDFTextStripperByArea ptsby = new PDFTextStripperByArea();
		@SuppressWarnings("unchecked")
		final List<PDPage> allPages = pd.getDocumentCatalog().getAllPages();
		PDPage page0 = allPages.get(0);

		// The strip is ADDITIONAL_BOTTOM_CROP_mm high, ends at the trimmed page height and reaches
		// 10 units past the page on each side, so text touching the side edges is still caught.
		Rectangle2D rect = new Rectangle2D.Float(-10,
				stage1CR.getHeight() - ADDITIONAL_BOTTOM_CROP_mm * PosterPrinter.GS_FACTOR_TO_DOTS,
				stage1CR.getWidth() + 20, ADDITIONAL_BOTTOM_CROP_mm * PosterPrinter.GS_FACTOR_TO_DOTS);
		ptsby.addRegion("foo", rect);
		System.out.println("Region Setup: foo\t => " + rect);
		ptsby.extractRegions(page0);

		String footerText = ptsby.getTextForRegion("foo");
		System.out.println("--> ClipResult: footertext=>" + footerText + "<");
		// Only the footer text is kept; the PDFBox document is not needed after this.
		pd.close();

		final Matcher m1;
		String maGrafik;
		String maKuBe;
		
		// NaN means no footer was recognised and the second and third passes are skipped; only a
		// PATTERN_Z2 match sets a number.
		float clipSize;
		if (footerText != null && footerText.length() != 0) {
			clipSize = Float.NaN;
			// Splits on LF or CRLF. A footer of exactly two lines is tried on the first line, then
			// the second; any other line count only looks at the last line.
			String[] split = footerText.split("\\r?\\n");
			if (split.length == 2) {
				String z1 = split[0];
				String z2 = split[1];
				m1 = PATTERN_Z2.matcher(z1);
				Matcher m2 = PATTERN_Z2.matcher(z2);

				if (m1.find()) {
					// Either line matching cuts the whole strip height off the bottom.
					clipSize = ADDITIONAL_BOTTOM_CROP_mm * PosterPrinter.GS_FACTOR_TO_DOTS;
					maGrafik = m1.group(2);
					maKuBe = m1.group(1);
				} else if (m2.find()) {
					maGrafik = m2.group(2);
					maKuBe = m2.group(1);
					clipSize = ADDITIONAL_BOTTOM_CROP_mm * PosterPrinter.GS_FACTOR_TO_DOTS;
				} else {
					System.out.println("z1 matcht nicht auf >" + z1 + "<");
					System.out.println("z2 matcht nicht auf >" + z2 + "<");
					maGrafik = null;
					maKuBe = null;
				}

			} else if (split.length > 0) {
				String t = split[split.length - 1];
				m1 = PATTERN_Z2.matcher(t);
				if (!m1.find()) {
					System.out.println("t matcht nicht auf >" + t + "<");
					maGrafik = null;
					maKuBe = null;
				} else {
					maGrafik = m1.group(2);
					maKuBe = m1.group(1);
					// The cut shrinks with the line count: 3 lines give 15 / 3 = 5 mm, one line
					// gives the full 15 mm, each converted to page units.
					clipSize = ADDITIONAL_BOTTOM_CROP_mm / split.length * PosterPrinter.GS_FACTOR_TO_DOTS;
				}
			} else {
				// split returns an empty array when the text is only line breaks, so nothing is
				// parsed.
				maGrafik = null;
				maKuBe = null;

			}
		} else {
			clipSize = Float.NaN;
			maGrafik = null;
			maKuBe = null;

		}

		System.out.println("-> bottom clipsize=" + clipSize);
		ClipResult stage2CR;
		if (!Float.isNaN(clipSize)) {

			// The second pass cuts clipSize off the bottom of the stage1 output, carrying stage1's
			// clip rectangle so edges stay in original coordinates; the third pass retrims to the
			// bounding box of what remains.
			ClipResult stageDAZWISCHEN_CR = clipIt(stage1, 0, clipSize, stage1CR.getClips());
			stage2CR = clipIt(stageDAZWISCHEN_CR.getFile(), 0, 0, stageDAZWISCHEN_CR.getClips());

			// If the second trim removed less than 5 mm, the footer sat too close to the advert,
			// and the cut may have reached into it. The method deletes its clip files and rejects
			// the file instead of returning a damaged clip.
			float hdiff = stageDAZWISCHEN_CR.getHeight() - stage2CR.getHeight();
			if (hdiff < 5 * PosterPrinter.GS_FACTOR_TO_DOTS) {
				stage1.delete();
				stageDAZWISCHEN_CR.getFile().delete();
				stage2CR.getFile().delete();
				throw new IllegalArgumentException(
						"Problem beim Beschneiden: nach dem Wegschneiden des Footertextes wurden nur "
								+ (hdiff * PosterPrinter.GS_FACTOR_TO_MM)
								+ " mm weiter beschnitten. Wahrscheinlich ist die Beschriftung zu knapp am Inserat, bitte vom Grafiker korrigieren lassen! Der Mindestabstand zwischen Unterkante-Inserat und Oberkante-Beschrifung beträgt 2cm.");
			}

			// Added only after the check passes, because the failure branch deletes these files
			// itself.
			tempFilesToDelete.add(stageDAZWISCHEN_CR.getFile());
		} else {
			// Without a recognised footer the stage1 result is used as it is.
			stage2CR = stage1CR;
		}

		tempFilesToDelete.add(stage2CR.getFile());
		final ClipResult finalCR;
		// If the last pass left the page size unchanged within 1 unit, its output is used
		// directly; otherwise clipItCopy sets the source file's MediaBox to the clip rectangle,
		// keeping the source page content instead of the reimported copy.
		if (Math.abs(stage2CR.getOrigHeight() - stage2CR.getHeight()) < 1f
				&& Math.abs(stage2CR.getOrigWidth() - stage2CR.getWidth()) < 1f) {
			finalCR = stage2CR;
		} else {
			finalCR = clipItCopy(pdf, stage2CR);
		}
		File stageF = finalCR.getFile();

		// The PNG name is derived from the final file, so it lands in the same folder, but it is
		// rendered from the last clipping pass output.
		File filePNG = new File(stageF.getParentFile(), stageF.getName() + ".png");

		if (generateImage) {
			PosterPrinter.getPNGImageFromPDF(stage2CR.getFile(), filePNG, GSCOMMAND);
			tempFilesToDelete.add(filePNG);
		}

		tempFilesToDelete.add(stageF);

		// Runs when generateImage is false or the first render produced no file, so a PNG exists
		// for the colour check below whenever Ghostscript succeeds.
		if (!filePNG.exists()) {
			PosterPrinter.getPNGImageFromPDF(stage2CR.getFile(), filePNG, GSCOMMAND);
			tempFilesToDelete.add(filePNG);
		}

		final BufferedImage img = ImageIO.read(filePNG);
		COLORSPACE colorFormat;
		if (ImageTools.isBlackAndWhiteOnly(img)) {
			colorFormat = COLORSPACE.BLACKWHITE;
		} else {
			colorFormat = COLORSPACE.COLORED;
		}
		System.out.println("--> Color Format: >" + colorFormat + "<");
		// Width and height in millimetres come from the clip rectangle edges, e.g. left 15 and
		// right 100 give (100 − 15) × GS_FACTOR_TO_MM; the original page size comes from stage1,
		// which read the source file.
		ClipFinalResult r = new ClipFinalResult(readFile(finalCR.getFile()),
				filePNG.exists() ? readFile(filePNG) : null,
				(finalCR.clips.getRight() - finalCR.clips.getLeft()) * PosterPrinter.GS_FACTOR_TO_MM,
				(finalCR.clips.getTop() - finalCR.clips.getBottom()) * PosterPrinter.GS_FACTOR_TO_MM,
				PosterPrinter.GS_FACTOR_TO_DOTS, finalCR.clips.getLeft(), finalCR.clips.getTop(),
				finalCR.clips.getRight(), finalCR.clips.getBottom(), stage1CR.getOrigWidth(), stage1CR.getOrigHeight(),
				maKuBe, maGrafik, footerText, colorFormat);

		// Removes the intermediate files, including the PNG once its bytes are read; a failed
		// delete is only logged.
		for (File f : tempFilesToDelete) {
			if (!f.delete()) {
				System.out.println("!!! nicht gel\ufffdscht: " + f.getAbsolutePath());
			} else {
				System.out.println("<<< gel\ufffdscht: " + f.getAbsolutePath());
			}
		}

		System.out.println("MA: Grafik=" + maGrafik + ", KuBe=" + maKuBe);

		return r;
	}

	/**
	 * Reads the whole file into memory in 4 KB blocks until read reports end of stream.
	 */
	public static byte[] readFile(File file) throws IOException {
		FileInputStream fin = new FileInputStream(file);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len = 0;
		while ((len = fin.read(buf)) > 0) {
			bout.write(buf, 0, len);
		}
		fin.close();
		return bout.toByteArray();
	}

	/**
	 * Compares version strings lexicographically, in this order, and the first rule that fits
	 * wins. Examples: 9.26 and 9.16 give LATEST; 9.14, 9.10 and 9.07 give GEFAEHRLICH; 9.05 and
	 * 9.04 give LATEST; 9.00 and 8.71 give OK_ABER_ALT; 8.70 and 8.64 give OUTDATED.
	 */
	public static GSVERSION isLatestGSVersion() {
		if (GS == null)
			return GSVERSION.NOTFOUND;

		if ("9.19".compareTo(GS.version) < 0) {
			return GSVERSION.LATEST;
		}

		if ("9.14".compareTo(GS.version) < 0) {
			return GSVERSION.LATEST;
		}

		if ("9.05".compareTo(GS.version) < 0) {
			return GSVERSION.GEFAEHRLICH;
		}

		if ("9.04".compareTo(GS.version) <= 0) {
			return GSVERSION.LATEST;
		}

		if ("8.71".compareTo(GS.version) <= 0) {
			return GSVERSION.OK_ABER_ALT;
		}

		return GSVERSION.OUTDATED;
	}

	/**
	 * Applies a clip without redrawing: copies the source through PdfStamper with page 1's
	 * MediaBox replaced by the clip rectangle, which fits because that rectangle is in the
	 * source's own coordinates. The stamper writes PDF version 1.3 ('3'), and the output sits
	 * beside the source as .copyclipped.pdf.
	 */
	public static ClipResult clipItCopy(File file, ClipResult clipit) throws Exception {
		File fileClipped = new File(file.getParentFile(), file.getName() + ".copyclipped.pdf");

		InputStream pdfIN = new FileInputStream(file);
		PdfReader reader = new PdfReader(pdfIN);
		System.out.println("PDF Version: *" + reader.getPdfVersion() + "*");

		Rectangle pageSize = reader.getPageSize(1);

		PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(fileClipped), '3');
		PdfDictionary dict = reader.getPageN(1);
		final PdfRectangle pdfRectangle = new PdfRectangle(clipit.getClips());
		System.out.println("*** pageSize  : " + pageSize.toString());
		System.out.println("*** Alte ARTBOX: " + dict.get(PdfName.CROPBOX));
		System.out.println("*** Neue ARTBOX: " + pdfRectangle);

		dict.put(PdfName.MEDIABOX, pdfRectangle);

		dict.put(PdfName.CREATOR, new PdfString("www.pdfclip.example DUZU / itext "));
		stamp.close();

		pdfIN.close();

		System.out.println("Clip-Bereich: " + (pdfRectangle.width() * PosterPrinter.GS_FACTOR_TO_MM) + " mm breit, "
				+ (pdfRectangle.height() * PosterPrinter.GS_FACTOR_TO_MM) + " mm hoch");
		// Width and height are those of the new MediaBox; the original size is the source page
		// size read before stamping.
		return new ClipResult(fileClipped, pdfRectangle.width(), pdfRectangle.height(),
				clipit.getClips(), pageSize.getWidth(), pageSize.getHeight());
	}

	/**
	 * Measures page 1's bounding box with Ghostscript, using offset1..offset4 as left, bottom,
	 * right and top, and writes a copy cut to it less addTopClip and addBottomClip. Without
	 * prevClips the box is in the input's own coordinates, shifted by any negative BleedBox
	 * origin. With prevClips the input is an earlier pass's output whose origin is prevClips'
	 * lower-left corner, so each edge moves inward by the margin found: prevClips (10, 20, 110,
	 * 220) on a 100 × 200 page with bb (5, 30, 90, 190) gives (15, 50, 100, 210).
	 */
	public static ClipResult clipIt(File file, float addTopClip, float addBottomClip, Rectangle prevClips)
			throws Exception {
		PosterPrinter.ClipRectangle bb = PosterPrinter.getBoundingBox(file, GSCOMMAND);
		System.out.println("boundingBox: " + bb.toString());

		System.out.println("boundingBox: " + bb.toString(PosterPrinter.GS_FACTOR_TO_MM));

		File fileClipped = new File(file.getParentFile(), file.getName() + ".clipped.pdf");

		InputStream pdfIN = new FileInputStream(file);

		PdfReader reader = new PdfReader(pdfIN);

		Rectangle oldSize = reader.getPageSize(1);
		// Any page rotation other than 0 throws before anything is written.
		if (reader.getPageRotation(1) != 0) {
			throw new IllegalArgumentException(
					"Die PDF-Datei hat ROTATION gesetzt!, Winkel=" + reader.getPageRotation(1) + " Grad, muss 0 sein!");
		}
		PdfDictionary dict = reader.getPageN(1);

		// Only negative BleedBox coordinates shift the first clip; a missing BleedBox counts as 0.
		PdfArray bleed = (PdfArray) dict.get(PdfName.BLEEDBOX);

		// Size reported back to the caller: the bounding box extent minus the extra cuts, without
		// any bleed shift.
		Rectangle newSize = new Rectangle(bb.offset3 - bb.offset1, bb.offset4 - bb.offset2 - addTopClip - addBottomClip);
		Rectangle newClips;
		if (prevClips == null) {
			newClips = new Rectangle(bb.offset1 + getBleedNumberSafe(bleed, 0),
					bb.offset2 + addBottomClip + getBleedNumberSafe(bleed, 1),
					bb.offset3 + getBleedNumberSafe(bleed, 0),
					bb.offset4 - addTopClip + getBleedNumberSafe(bleed, 1));
		} else {
			newClips = new Rectangle(prevClips.getLeft() + bb.offset1, prevClips.getBottom() + bb.offset2 + addBottomClip,
					prevClips.getRight() - (oldSize.getWidth() - bb.offset3),
					prevClips.getTop() - (oldSize.getHeight() - bb.offset4 + addTopClip));
		}

		FileOutputStream fout = new FileOutputStream(fileClipped);
		// applyClip closes fout when it finishes.
		applyClip(reader, fout, prevClips, newClips);

		pdfIN.close();
		// The original size is the page size of the file this pass read.
		return new ClipResult(fileClipped, newSize.getWidth(), newSize.getHeight(), newClips, reader.getPageSize(1).getWidth(),
				reader.getPageSize(1).getHeight());
	}

	/**
	 * Reduces page 1 to the overlap of its CropBox and MediaBox; with no CropBox the input bytes
	 * come back unchanged. The same rectangle is passed as previous and new clip, so applyClip's
	 * shift is zero and only the page size changes, to the overlap's width and height.
	 */
	public static byte[] applyClipSafe(byte[] pdf) throws IOException, DocumentException {
		PdfReader reader = new PdfReader(pdf);
		PdfDictionary page=reader.getPageN(1);
		PdfArray cropBox=(PdfArray) page.get(PdfName.CROPBOX);
		PdfArray mediaBox=(PdfArray) page.get(PdfName.MEDIABOX);
		if (cropBox == null) {
			reader.close();
			return pdf;
		}
		
		Rectangle clips=new Rectangle(
			Math.max(cropBox.getAsNumber(0).floatValue(), mediaBox.getAsNumber(0).floatValue()),
			Math.max(cropBox.getAsNumber(1).floatValue(), mediaBox.getAsNumber(1).floatValue()),
			
			Math.min(cropBox.getAsNumber(2).floatValue(), mediaBox.getAsNumber(2).floatValue()),
			Math.min(cropBox.getAsNumber(3).floatValue(), mediaBox.getAsNumber(3).floatValue())
				);
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		applyClip(reader,bout,clips,clips);
		reader.close();
		return bout.toByteArray();
	}
	
	/**
	 * Returns a BleedBox entry only when it is negative; a missing array, a missing entry, zero or
	 * a positive value all give 0.
	 */
	private static float getBleedNumberSafe(PdfArray bleed, int i) {
		if (bleed == null)
			return 0;
		PdfNumber nu = bleed.getAsNumber(i);
		if (nu == null)
			return 0;
		float fl = nu.floatValue();
		if (fl < 0)
			return fl;
		return 0; // In alle Fällen ohne Bleed geben
	}

	/**
	 * Writes a one-page PDF of newClips' size and draws the reader's page 1 on it shifted by (prev
	 * left − new left, prev bottom − new bottom), a null prevClips counting as 0. Example: a first
	 * pass with newClips left 15, bottom 50 shifts by (−15, −50), so the clip corner lands at the
	 * page origin. Link annotations move by the same offset to stay over their content. The stream
	 * is closed at the end; a NaN width or height throws before writing.
	 */
	public static void applyClip(PdfReader reader, OutputStream bout, Rectangle prevClips, Rectangle newClips)
			throws DocumentException, IOException {
		Rectangle newSize = new Rectangle(newClips.getWidth(), newClips.getHeight());
		if (!Float.isNaN(newSize.getHeight()) && !Float.isNaN(newSize.getWidth())) {
			// step 1: creation of a document-object
			Document document1 = new Document(newSize);

			// step 2: we create a writer that listens to the document
			// and directs a PDF-stream to the output stream
			PdfWriter writer = PdfWriter.getInstance(document1, bout);

			// step 3: we open the document
			document1.open();

			// step 4: we import the first page
			PdfContentByte cb = writer.getDirectContent();
			PdfImportedPage page1 = writer.getImportedPage(reader, 1);

			document1.newPage();

			/*
			 * Seite hinzufügen!
			 */

			cb.addTemplate(page1, 1, 0f, 0f, 1, (prevClips == null ? 0.0f : prevClips.getLeft()) - newClips.getLeft(),
					(prevClips == null ? 0.0f : prevClips.getBottom()) - newClips.getBottom());

			/*
			 * Alle Anchor Objekte (Links) der Seite hinzufügen (sofern vorhanden)
			 */
			List<PdfAnnotation.PdfImportedLink> links = reader.getLinks(1);
			for (PdfAnnotation.PdfImportedLink link : links) {
				link.transformRect(1f, 0f, 0f, 1, (prevClips == null ? 0.0f : prevClips.getLeft()) - newClips.getLeft(),
						(prevClips == null ? 0.0f : prevClips.getBottom()) - newClips.getBottom());
				writer.addAnnotation(link.createAnnotation(writer));
			}

			document1.close();

			bout.close();
		} else {
			throw new IllegalArgumentException("NAN in Seitengröße!");
		}
	}

	/**
	 * Formats as rect[left, bottom, right, top], or null for a null rectangle, for log output.
	 */
	public static String printRect(Rectangle r) {
		if (r == null)
			return "null";
		return "rect[" + r.getLeft() + ", " + r.getBottom() + ", " + r.getRight() + ", " + r.getTop() + "]";
	}

	/**
	 * Same preview with no extra text inside the warning text.
	 */
	public static byte[] generatePreviewPDFFromClip(byte[] pdfP) throws Exception {
		return generatePreviewPDFFromClip(pdfP,"");
	}
	/**
	 * Reduces the page to its CropBox, centres it on a page larger by a margin on every side, and
	 * draws white margin bands, crossing diagonals and a repeated warning text along all four
	 * edges before the page itself, so the page content is painted over them. The result is
	 * rewritten by Ghostscript with GS_OPTIONS_DESTROY. Throws when no Ghostscript was found.
	 */
	public static byte[] generatePreviewPDFFromClip(byte[] pdfP,String textErg) throws Exception {
		if (GSCOMMAND == null) {
			throw new IllegalArgumentException("Es wurde kein Ghostscript gefunden?!");
		}

		final byte[] pdf = applyClipSafe(pdfP);

		// textErg goes after the leading exclamation mark, e.g. "X" gives "!XNUR ZUR ANSICHT!".
		final String bgText="!"+textErg+"NUR ZUR ANSICHT!";

		final BaseColor lineColor1 = BaseColor.CYAN;
		final BaseColor lineColor2 = BaseColor.MAGENTA;
		final BaseColor passePColor = BaseColor.WHITE;
		final BaseColor textColor = BaseColor.BLACK;
		
		PdfReader reader = new PdfReader(pdf);
		
		// Helvetica is not embedded here; its metrics give textWidth at 10 pt for spacing the
		// repeated text.
		BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

		float textWidth=bf.getWidthPoint(bgText, 10);

		final Rectangle pageSize = reader.getCropBox(1);
		final Rectangle mediaSize = reader.getPageSize(1);
		System.out.println("textWidth="+textWidth);
		System.out.println("preview: mediabox="+printRect(mediaSize));
		System.out.println("preview: cropbox="+printRect(pageSize));
		
		// Margin added on every side; the new page is the crop box grown by twice this value in
		// each direction.
		float offset = (20.0f * PosterPrinter.GS_FACTOR_TO_MM) + 20;
		Rectangle newSize = new Rectangle(pageSize.getWidth() + 2 * offset, pageSize.getHeight() + 2 * offset);

		System.out.println("preview: new size="+printRect(newSize));
		
		Document ansicht = new Document(newSize);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PdfWriter writer = PdfWriter.getInstance(ansicht, bout);
		ansicht.open();
		ansicht.newPage();
		PdfContentByte dc = writer.getDirectContent();
		dc.setLineWidth(1.0f);
		dc.setColorStroke(passePColor);
		dc.setColorFill(passePColor);
		// Four white bands fill the margin, each stopping one unit before where the page will
		// start.
		dc.rectangle(0, 0, offset-1, newSize.getHeight());
		dc.closePathFillStroke();

		dc.rectangle(0, 0, newSize.getWidth(), offset-1);
		dc.closePathFillStroke();

		dc.rectangle(newSize.getWidth() - offset+1, 0, newSize.getWidth(), newSize.getHeight());
		dc.closePathFillStroke();

		dc.rectangle(0, newSize.getHeight() - offset+1, newSize.getWidth(), newSize.getHeight());
		dc.closePathFillStroke();
		
		
		

		// Zeichnen
		dc.setColorStroke(lineColor1);
		// Cyan diagonals run from corner to corner of the enlarged page.
		dc.moveTo(0, 0);
		dc.lineTo(newSize.getWidth(), newSize.getHeight());
		dc.stroke();

		dc.moveTo(0, newSize.getHeight());
		dc.lineTo(newSize.getWidth(), 0);
		dc.stroke();

		// Zeichnen 2
		dc.setColorStroke(lineColor2);
		// Magenta lines are drawn one unit beside the cyan diagonals, on both sides of each.
		dc.moveTo(1, 0);
		dc.lineTo(newSize.getWidth() + 1, newSize.getHeight());
		dc.stroke();

		dc.moveTo(0, newSize.getHeight() + 1);
		dc.lineTo(newSize.getWidth(), 1);
		dc.stroke();

		// Zeichnen 3
		dc.moveTo(0, 1);
		dc.lineTo(newSize.getWidth(), newSize.getHeight() + 1);
		dc.stroke();

		dc.moveTo(0, newSize.getHeight() - 1);
		dc.lineTo(newSize.getWidth(), -1);
		dc.stroke();

		
		
		// MAKULATUR, in laufenden absätzen!
		float curX=0;
		float curY=0;
		int rotate=180;
		dc.setColorStroke(textColor);
		dc.setColorFill(textColor);
		dc.setFontAndSize(bf, 10);

		// am unteren, dann am oberen Rand
		curX=-textWidth/2;
		curY=offset/2;
		rotate=180;
		// Draws along the bottom at 180 degrees, stepping 1.05 text widths, until the next
		// position passes the page width plus one text width; then switches once to 0 degrees at
		// the mirrored height near the top, restarting at x 0, and stops after that row. Example:
		// width 300 and textWidth 100 give bottom anchors −50, 55, 160, 265 and 370.
		while(true) {
			dc.beginText();
			dc.showTextAligned(Element.ALIGN_LEFT, bgText, curX, curY, rotate);
			dc.endText();
			curX+=textWidth*1.05f;
			if (curX>newSize.getWidth()+textWidth) {
				curX=0;
				if (rotate>0) {
					rotate-=180;
					curY=newSize.getHeight()-curY;
					continue;
				}
				break;
			}
		}
		
		// am linken, dann am rechten Rand
		curY=-textWidth/2;
		curX=offset/2;
		rotate=90;
		// Same scheme up the left edge at 90 degrees, then once more at −90 degrees at the
		// mirrored x near the right edge, restarting at y 0.
		while(true) {
			dc.beginText();
			dc.showTextAligned(Element.ALIGN_LEFT, bgText, curX, curY, rotate);
			dc.endText();
			curY+=textWidth*1.05f;
			if (curY>newSize.getHeight()+textWidth) {
				curY=0;
				if (rotate>0) {
					rotate-=180;
					curX=newSize.getWidth()-curX;
					continue;
				}
				break;
			}
		}
		
		// The page goes on last, shifted so its CropBox lower-left corner lands at (offset,
		// offset); e.g. a MediaBox left of 0 and CropBox left of 15 shift it by offset − 15.
		dc.addTemplate(writer.getImportedPage(reader, 1), 1, 0f, 0f, 1, offset + mediaSize.getLeft() - pageSize.getLeft(),
				offset + mediaSize.getBottom() - pageSize.getBottom());
		
		ansicht.close();

		// The finished page passes through Ghostscript pdfwrite via two temporary files; the
		// result is read back and both files are deleted.
		byte[] stampedPDF = bout.toByteArray();
		File tmpSrc = File.createTempFile("duzu_src", ".pdf");
		File tmpDst = File.createTempFile("duzu_dst", ".pdf");

		FileOutputStream fout = new FileOutputStream(tmpSrc);
		fout.write(stampedPDF);
		fout.close();

		List<String> cmdarray = new ArrayList<>();
		cmdarray.add(GSCOMMAND);
		for (String opt : GS_OPTIONS_DESTROY) {
			cmdarray.add(opt);
		}
		cmdarray.add("-sOutputFile=" + tmpDst.getCanonicalPath());

		cmdarray.add(tmpSrc.getCanonicalPath());
		ProcessRunner ps = new ProcessRunner(PROCESS_TIMEOUT, cmdarray.toArray(new String[] {}));
		ps.perform();
		// Ghostscript's error and standard output are printed for diagnosis.
		System.out.println("=== Destroy Run ===\n");
		System.err.println(ps.getError());
		System.out.println(ps.getOutput());
		System.out.println("=== Destroy Ende ===\n");

		byte[] preview = readFile(tmpDst);
		tmpSrc.delete();
		tmpDst.delete();
		return preview;
	}

	/**
	 * Diagnostic: cuts page 1 into 15 mm strips from y 0 up to the clipped height and prints the
	 * text found in each; nothing is returned. A 40 mm high page gives strips at 0, 15 and 30 mm.
	 */
	public static void getAllTextInSteps(PDDocument pd, ClipResult stage1CR) throws IOException {
		PDFTextStripperByArea ptsby = new PDFTextStripperByArea();
		@SuppressWarnings("unchecked")
		final List<PDPage> allPages = pd.getDocumentCatalog().getAllPages();
		PDPage page0 = allPages.get(0);
		System.out.println("Region Setup: Mediabox => " + page0.getMediaBox());

		// 15mm dicke Schichten
		// c1 is the strip's top edge in mm; the strips follow one another until the page ends.
		for (int c1 = 0; c1 < stage1CR.getHeight() * PosterPrinter.GS_FACTOR_TO_MM; c1 += 15) {
			String regName = "foo" + c1;
			Rectangle2D rect = new Rectangle2D.Float(0, c1 * PosterPrinter.GS_FACTOR_TO_DOTS,
					stage1CR.getWidth(), 15.0f * PosterPrinter.GS_FACTOR_TO_DOTS);
			ptsby.addRegion(regName, rect);
			System.out.println("Region Setup: " + regName + "\t => " + rect);
		}

		ptsby.extractRegions(page0);
		for (String s : ptsby.getRegions()) {
			System.out.println("Region Text: " + s + "\t => >" + ptsby.getTextForRegion(s) + "<");
		}
	}

	/**
	 * Ghostscript options for rendering: JPEG output at 96 dpi with 4-bit text and graphics
	 * anti-aliasing, in batch mode without pausing.
	 */
	public static final String[] GS_OPTIONS_CONVERT = new String[] { "-dPrinted",
			"-dSAFER", "-dNOPAUSE", "-dBATCH", "-sDEVICE=jpeg", "-dTextAlphaBits=4", "-dGraphicsAlphaBits=4",
			"-r96" };

	/**
	 * Convertiert eine PDF-Seite (und NUR DIE, der rest wird weggeschmissen) zu einem JPEG
	 */
	public static byte[] convertPDFtoJPEG(byte[] pdf) throws Exception {
		// Renders all pages and keeps the first; an empty result makes next() throw
		// NoSuchElementException.
		return convertPDFtoJPEGallpages(pdf).iterator().next();
	}

	/**
	 * Writes the PDF to a temporary file and has Ghostscript render each page to out001.jpg,
	 * out002.jpg and so on in a fresh temporary folder. The images are read back in name order,
	 * which matches page order up to 999 pages thanks to the three-digit numbering. The images,
	 * the folder and the PDF are deleted before returning.
	 */
	public static Collection<byte[]> convertPDFtoJPEGallpages(byte[] pdf) throws Exception {

		File tmpPDF = File.createTempFile("duzulauncher_pdf-to-jpg__",".pdf");

		FileOutputStream f1 = new FileOutputStream(tmpPDF);
		f1.write(pdf);
		f1.close();

		// A temporary file is created and replaced by a folder of the same name, which yields a
		// unique folder path.
		File tmpJPGFolder = File.createTempFile("duzulauncher_pdf-to-jpg__",".jpg");
		tmpJPGFolder.delete();
		tmpJPGFolder.mkdirs();

		List<String> cmdarray = new ArrayList<>();
		cmdarray.add(GSCOMMAND);
		for (String opt : GS_OPTIONS_CONVERT) {
			cmdarray.add(opt);
		}
		cmdarray.add("-sOutputFile=" + tmpJPGFolder.getCanonicalPath() + File.separatorChar + "out%03d.jpg");

		cmdarray.add(tmpPDF.getCanonicalPath());
		ProcessRunner ps = new ProcessRunner(PROCESS_TIMEOUT, cmdarray.toArray(new String[] {}));
		ps.perform();
		System.out.println("=== PDF->JPG Run ===\n");
		System.err.println(ps.getError());
		System.out.println(ps.getOutput());
		System.out.println("=== PDF->JPG Ende ===\n");

		String fns[] = tmpJPGFolder.list();
		Arrays.sort(fns); // Alphabetisch sortieren
		ArrayList<byte[]> r = new ArrayList<byte[]>(fns.length);
		for (String fn : fns) {
			File f = new File(tmpJPGFolder, fn);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(f);

			byte[] buf = new byte[4096];
			int l;
			while ((l = in.read(buf)) > 0) {
				bout.write(buf, 0, l);
			}
			in.close();

			// Each image is deleted after reading so the folder is empty when it is removed below.
			f.delete();
			r.add(bout.toByteArray());
		}

		tmpJPGFolder.delete();
		tmpPDF.delete();
		return r;
	}

}
