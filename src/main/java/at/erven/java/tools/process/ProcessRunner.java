/*
 * Runs one external command a single time and waits for it. Directories registered through
 * ensurePathContains are added to the PATH the child inherits. perform echoes the command line,
 * starts the process and hands stdout and stderr to two StreamReaderThreads, which collect the
 * text and echo it to System.out and System.err. It then polls the exit value every 100 ms until
 * the process ends or the timeout passes. ensurePathContains must be called before perform to have
 * an effect, and getOutput and getError are meant for after it.
 */
package at.erven.java.tools.process;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Process starten und auf Ergebnis warten.
 */
public class ProcessRunner {
  private final String [] cmdarray;
  private boolean launched = false;
  /**
   * A set, so a directory registered twice is added once; directories are appended in HashSet
   * iteration order, not in the order they were registered.
   */
  private final Set<String> pathContents = new HashSet<String>();
  /**
   * Milliseconds of wall-clock time; with 20000 the process is destroyed on the first poll after
   * more than 20 s have passed.
   */
  private final long timeout;

  /**
   *  Prozess mit String[]-Array.
   */
  public ProcessRunner(long timeout, String... cmdarray) {
    this.timeout = timeout;
    this.cmdarray = cmdarray;
  }

  private StreamReaderThread rtOUT;
  private StreamReaderThread rtERR;

  /**
   *  Durchführen des Prozesses.
   */
  public int perform()
    throws IOException, InterruptedException
  {
    // The check and set happen under one lock, so two threads calling perform at the same time
    // cannot both start the command.
    synchronized(this) {
      if (launched)
        throw new IllegalArgumentException("Process has already been launched!");
      launched = true; } 

    ProcessBuilder builder = new ProcessBuilder(this.cmdarray);
    final Map<String,String> env = builder.environment();

    StringBuilder newPath = new StringBuilder();
    if (env.containsKey("PATH")) {
      final String pathOld = env.get("PATH");
      newPath.append(pathOld);
      // A directory that is already an entry of the existing PATH is not appended again.
      final List<String> entries = Arrays.asList(pathOld.split(System.getProperty("path.separator")));
      for (String dir : pathContents) {
        if (!entries.contains(dir)) {
          newPath.append(System.getProperty("path.separator"))
                 .append(dir);}}}
    else {
      // Without an inherited PATH the requested directories alone make it up.
      newPath.append(String.join(System.getProperty("path.separator"), pathContents));}

    env.put("PATH", newPath.toString());
 
    StringBuilder cmdBuilder = new StringBuilder();
    for (String arg : cmdarray) {
      cmdBuilder.append(" ").append(arg);}
    System.out.println("Running command: " + cmdBuilder);
    Process process;
    try {
      process = builder.start();}
    catch(Throwable t) {
      throw new IOException("Fehler beim Ausf\u00fchren vom Command |" + cmdBuilder + "|: ", t);}
    rtOUT = StreamReaderThread.create(process.getInputStream(), "OUT", System.out);
    rtERR = StreamReaderThread.create(process.getErrorStream(), "ERR", System.err);

    // Warten auf Ergebnis. Sollte Prozess nicht terminieren, wird dieser abgebrochen:
    final long startMillis = new Date().getTime();
    loop:for(;;){
      try {
        // exitValue throws IllegalThreadStateException while the process is still running, so
        // reaching the break means it has ended.
        process.exitValue();
        break loop;}
      catch (IllegalThreadStateException e) { // noch nicht terminiert?
        if (((new Date()).getTime() - startMillis) > timeout) {
          // Time-Out. Prozeß abbrechen ...
          process.destroy();
          // The message includes whatever stdout and stderr the reader threads had collected up to
          // the abort.
          throw new InterruptedException("Command '" + cmdBuilder + "' interrupted after " + this.timeout
                                           + " msec.\ngs: " + process
                                           + "\nSTDOUT:\n" + getOutput()
                                           + "\nSTDERR:\n" + getError());}
        try {
          Thread.sleep(100);}
        catch (InterruptedException ie) { // Aufrufer unterbrochen: Prozeß nicht weiterlaufen lassen
          process.destroy();
          throw ie;}}}
    // Joining waits until both streams have been read to their end, so getOutput and getError
    // return the complete text after perform returns.
    rtOUT.join();
    rtERR.join();
    return process.exitValue();}

  public String getOutput() {
    if (!launched)
      throw new IllegalArgumentException("Not yet launched!");
    return rtOUT.getString();}
  public String getError() {
    if (!launched)
      throw new IllegalArgumentException("Not yet launched!");
    return rtERR.getString();}

  public void ensurePathContains(String pathDir) {
    this.pathContents.add(pathDir);}
} // class ProcessRunner
