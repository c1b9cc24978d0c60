package at.media4.duzu;

import at.erven.java.tools.process.ProcessRunner;

import h2.tools.intern.MyFileTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class WKhtmlToPDFTools {

	private static final long DEFAULT_TIMEOUT = 20000;

	/**
	 *  mit wkhtmltopdf die tmp-HTML-Datei in ein PDF umwandeln,
	 *  anschließend das PDF-File auslesen.
	 */
	public static byte[] wkhtmltopdfLocal(File wkhtmltopdf, File tmpHTML, File tmpPDF, String proxy, boolean onePage, boolean printMediaType) 
			throws IOException {
		return wkhtmltopdfLocal(wkhtmltopdf, tmpHTML, tmpPDF, proxy, onePage, printMediaType, DEFAULT_TIMEOUT);
	}
	
		/**
	 *  mit wkhtmltopdf die tmp-HTML-Datei in ein PDF umwandeln,
	 *  anschließend das PDF-File auslesen.
	 */
	public static byte[] wkhtmltopdfLocal(File wkhtmltopdf, File tmpHTML, File tmpPDF, String proxy, boolean onePage, boolean printMediaType, long timeoutMillis) 
	throws IOException {
		// Both temp files are deleted after the run, whether or not conversion succeeded.
		String url = tmpHTML.getAbsolutePath();
			
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(wkhtmltopdf.getCanonicalPath());
		
		if (proxy != null && proxy.length() > 0) {
			cmd.add("-p");
			cmd.add(proxy);
		}
		cmd.add("--quiet"); // should suppress the output.
		if (onePage) {  // A4-Höhe zum Vergleich: 297 mm==1122.52px
			// Unitless 4000 for both sides gives a large page so the content fits on one page;
			// clipPDF trims it afterwards.
			cmd.add("--page-height"); cmd.add("4000");
			cmd.add("--page-width"); cmd.add("4000");
		}
		if (printMediaType) {
			cmd.add("--print-media-type");
		}
		
		cmd.add(url);
		cmd.add(tmpPDF.getCanonicalPath());

		String pdfErr = "Keine besondere Fehlermeldung vorhanden.";
		ProcessRunner pr = new ProcessRunner(timeoutMillis, cmd.toArray(new String[0]));
		try {
			// A timeout is caught here and recorded in pdfErr; the aborted output is deleted, so
			// the RuntimeException below is raised instead of returning a partial PDF.
			int ret = pr.perform();
			System.out.println(">PDF-RET: " + ret);
		} catch (InterruptedException e) {
			pdfErr = "" + e;
			e.printStackTrace();
			tmpPDF.delete();
		}
		System.out.println(">PDF-ERR: " + pr.getError());
		System.out.println(">PDF-OUT: " + pr.getOutput());

		byte[] pdfDaten = MyFileTools.getBytesFromFile(tmpPDF);
		tmpHTML.delete();
		tmpPDF.delete();
		// Prüfen, ob PDF-Daten vorhanden sind
		if (pdfDaten == null || pdfDaten.length == 0) {
			throw new RuntimeException(
					"Entschuldigung: leider ist beim Generieren der PDF-Daten ein Fehler aufgetreten. "
							+ pdfErr);
		}
		// If clipping fails the unclipped PDF is returned silently.
		if (onePage) {
			try {
				DUZULauncher.ClipFinalResult clipPDF = DUZULauncher.clipPDF(pdfDaten, false);
				pdfDaten = clipPDF.getPdfData();
			} catch (Exception e) {
				// ungeclippte Daten verwenden
			}
		}
		return pdfDaten;
	}
	
	public static byte[] wkhtmltopdfURL(File wkhtmltopdf, String url, String proxy, boolean onePage) throws IOException {
		// The temp file is deleted on success, on a failed or aborted command and without an
		// executable; only a failing start or read of the command leaves it behind.
		File tmpF = File.createTempFile("bestmedia-du-pdf-convert", ".pdf");
		ArrayList<String> cmd = new ArrayList<String>();
			
		if (wkhtmltopdf != null && wkhtmltopdf.canExecute()) {
			
			cmd.add(wkhtmltopdf.getCanonicalPath());
			
			if (proxy != null && !proxy.isEmpty()) {
				cmd.add("-p");
				cmd.add(proxy);
			}
			cmd.add("--quiet"); // should suppress the output.
			cmd.add("--viewport-size"); cmd.add("1200x4000");
			
			if (onePage) {  // A4-Höhe zum Vergleich: 297 mm==1122.52px
				// One page 297 mm wide and 4000 mm tall at 96 dpi; for comparison A4 height 297 mm
				// is about 1122.52 px at 96 dpi.
				cmd.add("--page-height"); cmd.add("4000mm");
				cmd.add("--page-width"); cmd.add("297mm");
				cmd.add("--dpi"); cmd.add("96");
			}
			
			cmd.add(url);
			cmd.add(tmpF.getCanonicalPath());
	
			ProcessRunner pr = new ProcessRunner(DEFAULT_TIMEOUT, cmd.toArray(new String[0]));
			try {
				int ret = pr.perform();
				System.out.println(">PDF-RET: " + ret);
				// Unlike wkhtmltopdfLocal, a non-zero exit code fails immediately, and so does a
				// timeout.
				if(ret != 0) {
					tmpF.delete();
					throw new RuntimeException("PDF-Erzeugung liefert ReturnCode=" + ret);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				tmpF.delete();
				throw new RuntimeException("PDF-Erzeugung abgebrochen: " + e);
			}
			System.out.println(">PDF-ERR: " + pr.getError());
			System.out.println(">PDF-OUT: " + pr.getOutput());
	
			byte[] daten = FileUtils.readFileToByteArray(tmpF);
			tmpF.delete();
			// Prüfen, ob PDF-Daten vorhanden sind
			if (daten == null || daten.length == 0)
				throw new RuntimeException("Entschuldigung: leider ist beim Generieren der PDF-Daten ein Fehler aufgetreten.");
				
			if (onePage) {
				try {
					DUZULauncher.ClipFinalResult clipPDF = DUZULauncher.clipPDF(daten, false);
					return clipPDF.getPdfData();
				} catch (Exception e) {
					// ungeclippte Daten verwenden
				}
			}
			return daten;
		}
		else {
			tmpF.delete();
			throw new IllegalArgumentException("Kein WKHTMLTOPDF vorhanden?! " + wkhtmltopdf);
		}
	}
}
