/*
 * Runs an external program and streams its output into the log. The constructor copies the
 * command, resolves its first element to a file through Util.loadFileResource, tries to mark it
 * executable, swaps in its canonical path and starts the process at once. It also builds three
 * threads: one logs stderr lines as warnings, one logs stdout lines as info, and one waits for the
 * process to exit. Callers then call start(), may write lines to the process's stdin with send()
 * and eot(), and finish with destroy(), which waits for everything to end and records the exit
 * code that exitValue() returns.
 */
package oracle.goldengate.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute a simple program that will terminate on it's own. Will capture any
 * output from both stdout and stderr.
 */
public class RunScript {

	private static final Logger logger =
		     LoggerFactory.getLogger(RunScript.class);
	
	private final Process proc;
	private final Thread mainThread;
	private PrintWriter stdin;
	private BufferedReader stdout;
	private BufferedReader stderr;
	/**
	 * Stays 0 until destroy() reads the real exit code from the finished process.
	 */
	private int retVal = 0;

	private final String desc;
	private final String[] cmd;

	private final Thread printOut;
	private final Thread printErr;
	
	public RunScript(String command) throws IOException {
		this(new String[]{command});
	}


	public RunScript(String[] command) throws IOException {
		this(command, new StringBuilder().append("Run ").append(Convert.arrayToString(command)).toString());
	}

	public RunScript(String[] command, String description) throws IOException {
		// Keep track of the original program name and work on a copy of the
		// passed in array, whose program path is replaced by its canonical form.
		String origProg = command[0];
		// The copy keeps the caller's array unchanged when its first element is replaced by the
		// canonical path below.
		this.cmd = Arrays.copyOf(command, command.length);

		File prog = Util.loadFileResource(this.cmd[0], true);
		try {
			// A failure to make the file executable is only logged; exec below still runs the
			// command.
			if (!prog.canExecute()) {
				prog.setExecutable(true);
			}
		} catch (Exception e) {
			logger.warn(
				       new StringBuilder("Unable to set executable: \"").append(prog).append("\". ").append(e
						    .getMessage())
						    .toString());
		}
		this.cmd[0] = prog.getCanonicalPath();

		this.desc = description;

		logger.debug(new StringBuilder("Original prog name: ").append(origProg).append(", canonical: ")
				.append(this.cmd[0]).toString());
		logger.info(new StringBuilder("Exec program (").append(this.desc).append("): ")
				.append(Convert.arrayToString(this.cmd)).toString());
		// The process is already running after this call; its output is only drained once start()
		// launches the reader threads.
		this.proc = Runtime.getRuntime().exec(this.cmd);

		// This PrintWriter does not flush on println, so text from send() stays buffered until
		// eot() or destroy() flushes it.
		this.stdin = new PrintWriter(this.proc.getOutputStream());
		this.stdout = new BufferedReader(new InputStreamReader(
				this.proc.getInputStream()));
		this.stderr = new BufferedReader(new InputStreamReader(
				this.proc.getErrorStream()));

		// readLine returns null when the process closes its stderr, which ends the loop; a read
		// error is logged and rethrown as GGException, ending only this thread.
		this.printErr = new Thread(this.desc + "-stderr") {
			public void run() {
				logger.info("thread dump stderr starting... {}", desc);
				try {
					String s = stderr.readLine();
					while (s != null) {
						logger.warn(s);
						s = stderr.readLine();
					}
				} catch (IOException e) {
					String msg = new StringBuilder("Exception thrown while "
							+ "processing (").append(desc).append("): ").append(e.getLocalizedMessage())
							.toString();

					logger.warn(msg);
					throw new GGException(msg, e);
				}
				logger.info(new StringBuilder("dump stderr thread ending... ").append(desc).toString());
			}
		};

		this.printOut = new Thread(this.desc + "-stdout") {
			public void run() {
				logger.info(new StringBuilder("dump stdout thread starting... ").append(desc).toString());
				try {
					String s = stdout.readLine();
					while (s != null) {

						logger.info(s);
						s = stdout.readLine();
					}
				} catch (IOException e) {
					String msg = new StringBuilder("Exception thrown while "
							+ "processing (").append(desc).append("): ").append(e.getLocalizedMessage())
							.toString();

					logger.warn(msg);
					throw new GGException(msg, e);
				}
				logger.info(new StringBuilder("dump stdout thread ending... ").append(desc).toString());
			}
		};

		// Main only blocks in waitFor, so joining this thread in destroy() means the process has
		// exited.
		this.mainThread = new Thread(new Main(this.proc, desc));
	}

	/**
	 * The readers start before the waiting thread; each Thread can be started only once, so a
	 * second call throws IllegalThreadStateException.
	 */
	public void start() {
		this.printErr.start();
		this.printOut.start();

		this.mainThread.start();
	}

	public String getDescription() {
		return this.desc;
	}

	private static class Main implements Runnable {

		private static final Logger logger =
			     LoggerFactory.getLogger(Main.class);
		
		private final String desc;
		private final Process proc;
		
		public Main(Process proc, String desc) {
			this.desc=desc;
			this.proc = proc;
		}

		@Override
		public void run() {
			logger.info(new StringBuilder("main script thread running: ").append(this.desc).toString());

			try {
				logger.info(new StringBuilder("main script thread, waiting to finish: ")
						.append(this.desc).toString());
				this.proc.waitFor();
				logger.info(new StringBuilder("thread finished running... " +
						"finished gracefully: ").append(this.desc).toString());
			} catch (InterruptedException ex) {

				logger.warn(new StringBuilder("thread ending... did not " +
						"finish gracefully: ").append(this.desc).append("; ").append(ex.getLocalizedMessage()).toString(), ex);
			}
		}
	}

	/**
	 * A one-character string holding the ASCII end-of-transmission control character.
	 */
	private final static String EOT = "" + ((char) 4);
	private final boolean debugWrapOutputStringWithMarkers = false;

    private final static String DEBUG_PREFIX="[DEBUG] ";
    private final static String DEBUG_POSTFIX="[/DEBUG] ";	

    /**
     * At trace level the whole input is logged, otherwise only its first 30 characters; for
     * example, a 100-character input logs len=100 and 30 characters, a 10-character input logs all
     * 10.
     */
    private void sendDebug(String input) {
    	int strlen = input.length();
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder("sending...(").append(this.desc).append("): ").append("[full-content (len=")
						    .append(strlen).append("): ").append(input).append("]")
				.toString());
        } else {
            logger.debug(new StringBuilder("sending...(").append(this.desc).append("): ").append("[summary (len=")
						    .append(strlen).append("): ").append(input.substring(0, Math.min(strlen,30))).append("]")
						    .toString());
        }
	}
	
	/**
	 * The level check skips building the debug message when debug logging is off.
	 */
	public void send(String input) {
	    if (logger.isDebugEnabled()) {
	        sendDebug(input);
	    }
		this.stdin.println(input);
	}

	public void send(long input) {
        if (logger.isDebugEnabled()) {
            sendDebug(String.valueOf(input));
        }
		this.stdin.println(input);
	}

	/**
	 * Writes the end marker and flushes, so it and every line buffered by send() reach the
	 * process.
	 */
	public void eot() {
		logger.debug(new StringBuilder("sending... (").append(this.desc).append("): ").append("EOT=u").append(EOT.codePointAt(0))
				.toString());
		this.stdin.println(EOT);
		this.stdin.flush();
	}

	/**
	 * Closing stdin signals end of input; the joins then wait for the process to exit and for both
	 * readers to reach end of stream.
	 */
	public void destroy() {
		logger.debug(new StringBuilder("destroying... (").append(this.desc).append(")").toString());
		boolean interrupted = false;
		try {
			this.stdin.flush();
			this.stdin.close();

			this.mainThread.join();
			// The output is read to its end before destroy() below closes the streams.
			this.printOut.join();
			this.printErr.join();
		} catch (InterruptedException ex) {
			logger.warn(new StringBuilder("exception while destroying process... (")
					.append(this.desc).append("):").append(ex.getLocalizedMessage()).toString());
			interrupted = true;
		}

		// After join the process has ended; if join was interrupted the process is killed here
		// and waited for, so exitValue does not throw, and the interrupt is handed back after.
		this.proc.destroy();
		// Loops until the process has ended, so exitValue() below cannot throw; an interrupt here
		// is only noted and restored afterwards.
		while (this.proc.isAlive()) {
			try {
				this.proc.waitFor();
			} catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		this.retVal = this.proc.exitValue();
		if (interrupted) {
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Returns 0 until destroy() has run.
	 */
	public int exitValue() {
		return this.retVal;
	}

}
