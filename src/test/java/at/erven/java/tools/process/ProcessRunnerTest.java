/*
 * Runs a shell command through ProcessRunner and checks the results it reports. The first test
 * expects the exit code back from perform and stdout and stderr kept apart. A second perform on
 * the same runner must be refused. The second test expects a command that outlasts its timeout to
 * end in an InterruptedException whose message names the limit and carries the output so far.
 */
package at.erven.java.tools.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProcessRunnerTest
{
  @Test
  public void runsOnceAndCapturesBothStreams() throws Exception {
    // The script writes one line to stdout, one to stderr through >&2, and exits with 3, so each
    // assertion below checks a different channel.
    ProcessRunner pr = new ProcessRunner(10000, "sh", "-c", "echo hallo; echo fehler >&2; exit 3");
    assertEquals(3, pr.perform());
    assertEquals("hallo\n", pr.getOutput());
    assertEquals("fehler\n", pr.getError());
    try {
      pr.perform();
      fail();}
    catch (IllegalArgumentException e) {
      assertEquals("Process has already been launched!", e.getMessage());}
  }

  @Test
  public void commandPastItsTimeoutIsInterrupted() throws Exception {
    long start = System.currentTimeMillis();
    try {
      // With exec the sleep takes over the shell's own process, and "bisher" is printed before it,
      // so the message can show output read before the cut.
      new ProcessRunner(1000, "sh", "-c", "echo bisher; exec sleep 20").perform();
      fail();}
    catch (InterruptedException e) {
      assertTrue(e.getMessage().contains("interrupted after 1000 msec."));
      assertTrue(e.getMessage().contains("STDOUT:\nbisher\n"));}
    // The 10-second bound proves the run stopped near the 1000 ms limit rather than waiting out
    // the 20-second sleep.
    assertTrue(System.currentTimeMillis() - start < 10000);
  }
}
