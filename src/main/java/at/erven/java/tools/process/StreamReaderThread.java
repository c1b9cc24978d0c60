package at.erven.java.tools.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

/**
 *  Inhalt von Stream speichern.
 *  Um es oder Teile davon weiter zu verwenden.
 */
public class StreamReaderThread extends Thread {
  private final InputStream in;
  private final String copylabel;
  private final PrintStream copy;
  private final StringBuffer sb = new StringBuffer();

  public static StreamReaderThread create(InputStream in, String copylabel, PrintStream copy) {
    StreamReaderThread t =  new StreamReaderThread(in, copylabel, copy);
    t.start();
    return t;}
  public static StreamReaderThread create(InputStream in) {
    return create(in, null, null);}

  private StreamReaderThread(InputStream in, String copylabel, PrintStream copy) {
    this.in = in;
    this.copylabel = copylabel;
    this.copy = copy;
  }

  public void run() {
    // The stream is decoded with the platform charset by one reader, so a multi-byte character
    // split across reads of up to 4096 chars stays whole.
    Reader reader = new InputStreamReader(in);
    char buffer[] = new char[4096];
    int count = 0;
    try {
      // A read of -1 (end of stream) ends the loop; a read error is echoed to the copy stream and
      // also ends the thread.
      while ((count = reader.read(buffer)) > 0) {
        String text = new String(buffer, 0, count);
        sb.append(text);
        if (copy != null) {
          // Each chunk, not each line, is echoed with the label prefix, so labels can appear
          // mid-line.
          copy.println(this.copylabel + "\t" + text);
        }
      }
    } catch (IOException e) {
      if (copy != null) {
        copy.println(this.copylabel + "\t" + e);
      }
    }
  } // run

  /**
   * StringBuffer is synchronized, so this may be called while the thread is still appending and
   * returns a partial snapshot.
   */
  public String getString() {
    return sb.toString();}
}
