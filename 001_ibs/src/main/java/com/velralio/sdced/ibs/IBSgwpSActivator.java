/*
 * Launches and controls an architecture-specific native executable from the bundle's home folder
 * as a child process while this OSGi bundle runs. start picks the binary name from the JVM's
 * os.arch and os.version, resolves it to a path, starts the process, starts a reader thread on its
 * standard output and writes the device serial code to its standard input. stop writes a STOP
 * line, waits for the process to exit, ends the reader thread through the shared runControl and
 * isRunning flags, then closes the streams and destroys the process. The reader thread and the
 * activator share one StringBuffer for captured output.
 */
package com.velralio.sdced.ibs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import jp.co.ricoh.dsdk.service.util.ServerContext;
import jp.co.ricoh.dsdk.system.SystemInfo;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * start must run before stop, because stop relies on the process, writer and thread fields that
 * start fills in; stop does nothing when no process was started.
 */
public class IBSgwpSActivator implements BundleActivator {

	private static final String LOG_PREFIX = "[IBS-Servlet]";
	private static final String OS_ARCH_IDENTIFIER = "os.arch";
	private static final String OS_VERSION_IDENTIFIER = "os.version";
	private static final String LPUX_I386_DUAL_CORE_IDENTIFIER = "6.0.1";
	private static final String LPUXMIPS_MIPS_IDENTIFIER = "lpuxmips";
	private static final String IBS_GWP_MIPS_FILENAME = "ibs.gwp.mips";
	private static final String LPUXI386_INTEL_IDENTIFIER = "lpuxi386";
	private static final String IBS_GWP_I386_FILENAME = "ibs.gwp.i386";
	private static final String IBS_GWP_I386_DUAL_FILENAME = "ibs.gwp.i386.dual";
	private static final String DSDK_MACHINE_SERIALCODE_IDENTIFIER = "dsdk.machine.serialcode";
	private static final String NEW_LINE = String.valueOf('\n');
	private static final String SERIAL_CODE_PREFIX = "SERIAL_";
	private static final String STOP_COMMAND = "STOP\n";

	/**
	 * Set only by detectIbsBaseBinaryPath, and only when the file exists.
	 */
	private String binaryPath = null;
	private Process ibsBaseProcess = null;
	/**
	 * Shared with the reader thread, which appends each line and empties it again;
	 * stopProcessThread logs whatever is left and then sets it to null.
	 */
	private StringBuffer inputStreamStringBuffer = new StringBuffer();
	private InputStream processInputStream = null;
	private Thread processThread = null;
	private OutputStream processOutputStream = null;
	private BufferedWriter processStreamWriter = null;
	/**
	 * runControl is cleared by stopProcessThread to end the reader loop; isRunning is set by the
	 * reader thread on each loop pass and cleared in its finally block, so the stopping side can
	 * poll it to know the loop has exited.
	 */
	private volatile boolean runControl = true;
	private volatile boolean isRunning = false;

	@Override
	public void start(BundleContext aBundleContext) throws Exception {

		System.out.println(LOG_PREFIX.concat("*****IBSgwp Servlet starting*****"));

		String homeFolder = (String) ServerContext.getProperty(
				aBundleContext,
				"home");
		String ibsBaseFileName = detectIbsBaseBinaryFileName();
		System.out.println(LOG_PREFIX.concat("ibs-base FileName: ").concat(ibsBaseFileName));
		detectIbsBaseBinaryPath(
				homeFolder,
				ibsBaseFileName);
		// binaryPath stays null when the file is missing, and then the concat here throws
		// NullPointerException, so start fails before the process is launched.
		System.out.println(LOG_PREFIX.concat("ibs-base binaryPath: ").concat(this.binaryPath));

		// The serial code is read before the process starts, but it is only sent after
		// initializeCommandExecutionProcess has created the writer that sendCommand needs.
		String serialCode = detectDeviceSerialCode();
		initializeCommandExecutionProcess();
		sendCommand(serialCode);
	}

	/**
	 * If exec fails, the exception is logged and the process and writer fields stay null, so the
	 * following sendCommand only logs an error.
	 */
	private void initializeCommandExecutionProcess() {
		System.out.println(LOG_PREFIX.concat("***** Starting IBS base process : ").concat(this.binaryPath));
		try {
			// The executable path is passed as the command's only element, so a home folder
			// containing spaces stays one path.
			this.ibsBaseProcess = Runtime.getRuntime().exec(new String[] { this.binaryPath });
			// The child's stdin is wrapped in a buffered writer for sendCommand, and its stdout
			// goes to a separate thread so that output is drained while the activator keeps
			// running.
			this.processOutputStream = this.ibsBaseProcess.getOutputStream();
			this.processStreamWriter = new BufferedWriter(new OutputStreamWriter(this.processOutputStream));
			this.processInputStream = this.ibsBaseProcess.getInputStream();
			ThreadedProcessStreamHandler processStreamHandler =
					new ThreadedProcessStreamHandler(this.processInputStream, this.inputStreamStringBuffer);
			this.processThread = new Thread(processStreamHandler);
			this.processThread.start();
		} catch (SecurityException e) {
			System.out.println(LOG_PREFIX.concat("SecurityException : ").concat(e.getMessage()));
		} catch (IOException e) {
			System.out.println(LOG_PREFIX.concat("IOException : ").concat(e.getMessage()));
		}
	}

	/**
	 * Each command is flushed right away, so the child receives it without waiting for the buffer
	 * to fill; a command must carry its own trailing newline, as the serial line and STOP_COMMAND
	 * do.
	 */
	private void sendCommand(String aCommand) {
		try {
			if (this.processStreamWriter != null) {
				System.out.println(LOG_PREFIX.concat("***** Write : ").concat(aCommand));
				this.processStreamWriter.write(aCommand);
				this.processStreamWriter.flush();
				System.out.println(LOG_PREFIX.concat("***** Write Ended *****"));
			} else {
				System.out.println(LOG_PREFIX.concat("Error while writing the command to the processOutputStream"));
			}
		} catch (InterruptedIOException e) {
			System.out.println(LOG_PREFIX.concat("InterruptedIOException: ").concat(e.getMessage()));
		} catch (IOException e) {
			System.out.println(LOG_PREFIX.concat("IOException: ").concat(e.getMessage()));
		}
	}

	@Override
	public void stop(BundleContext aBundleContext) throws Exception {
		System.out.println(LOG_PREFIX.concat("*****IBSgwp Servlet stoping*****"));
		if (this.ibsBaseProcess != null) {
			// STOP is sent before the wait, because stopProcessThread blocks in waitFor until the
			// child exits.
			sendCommand(STOP_COMMAND);
			stopProcessThread();
		}
	}

	private void stopProcessThread() {

		System.out.println(LOG_PREFIX.concat("stoping command thread and closing resources"));
		System.out.flush();
		try {
			// Blocks until the child process ends; if it never exits, stop never returns.
			this.ibsBaseProcess.waitFor();
			System.out.println(LOG_PREFIX.concat("IBS base process has ended"));
			System.out.flush();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (this.processThread != null && this.processThread.isAlive()) {

			this.runControl = false; // needed to end the thread loop
			// Polls every 100 ms until the reader thread's finally block clears isRunning, so the
			// writer and buffer are only torn down after the loop has left.
			while (this.isRunning) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println(LOG_PREFIX.concat("stopProcessThread - thread is closed"));
		}

		try {
			this.processStreamWriter.close();
			System.out.println(LOG_PREFIX.concat("stopProcessThread - stream writer is closed"));
		} catch (IOException e) {
			System.out.println(LOG_PREFIX.concat("IOException: ".concat(e.getMessage())));
		}

		try {
			// Nulling the buffer makes a reader still inside its loop fail the null check and
			// leave with the "not initialized" message.
			if (this.inputStreamStringBuffer != null) {
				System.out.println(LOG_PREFIX.concat("Writing rest of result stream's buffer: ".concat(this.inputStreamStringBuffer.toString())));
				this.inputStreamStringBuffer.delete(0, this.inputStreamStringBuffer.length());
				this.inputStreamStringBuffer = null;
				System.out.println(LOG_PREFIX.concat("stopProcessThread - inputStreamStringBuffer written and 'NULLed'"));
			}
		} catch (StringIndexOutOfBoundsException e) {
			System.out.println(LOG_PREFIX.concat("Stacktrace"));
			e.printStackTrace();
		}

		// destroy still runs on a process that has already exited, and clearing the field makes a
		// second stop skip all of this work.
		if (this.ibsBaseProcess != null) {
			this.ibsBaseProcess.destroy();
			this.ibsBaseProcess = null;
		}
		System.out.println(LOG_PREFIX.concat("stopProcessThread - ibsBaseProcess destroyed"));
	}

	/**
	 * The value comes from the system property "dsdk.machine.serialcode" and is turned into one
	 * protocol line, for example "X123" becomes "SERIAL_X123\n"; a null value goes through
	 * String.valueOf and is sent as "SERIAL_null\n".
	 */
	private String detectDeviceSerialCode() {
		final SystemInfo si = new SystemInfo();
		final String serialNumber =
				si.getProperty(DSDK_MACHINE_SERIALCODE_IDENTIFIER);

		if (serialNumber == null) {
			System.out.println(LOG_PREFIX.concat("System's serial number could not be detected"));
		}

		System.out.println(LOG_PREFIX.concat("serialNumber: ").concat(String.valueOf(serialNumber)));
		return SERIAL_CODE_PREFIX.concat(String.valueOf(serialNumber)).concat(NEW_LINE);
	}

	/**
	 * Resolves the file against the home folder; when the file does not exist, the method only
	 * logs and leaves binaryPath unchanged.
	 */
	private void detectIbsBaseBinaryPath(String aHomeFolder, String aFileName) throws FileNotFoundException {

		File cmdFile = new File(
				aHomeFolder,
				aFileName);

		if (cmdFile.exists()) {
			this.binaryPath = cmdFile.getPath();
		} else {
			System.out.println(LOG_PREFIX.concat("The ibs-base library needed for this application was not found"));
		}
	}

	/**
	 * Maps os.arch and os.version to a file name: "lpuxi386" with version "6.0.1" gives
	 * "ibs.gwp.i386.dual", "lpuxi386" with any other version gives "ibs.gwp.i386", "lpuxmips"
	 * gives "ibs.gwp.mips", and any other value or a null arch gives null.
	 */
	private String detectIbsBaseBinaryFileName() {

		String ibsBaseFileName = null;
		final String systemArchitecture =
				System.getProperty(OS_ARCH_IDENTIFIER);
		final String osVersion = System.getProperty(OS_VERSION_IDENTIFIER);

		System.out.println(LOG_PREFIX.concat("os.version: ").concat(osVersion));
		if (systemArchitecture != null) {
			if (systemArchitecture.equals(LPUXI386_INTEL_IDENTIFIER)) {
				if (osVersion != null && osVersion.equals(LPUX_I386_DUAL_CORE_IDENTIFIER)) {
					ibsBaseFileName = IBS_GWP_I386_DUAL_FILENAME;
				} else {
					ibsBaseFileName = IBS_GWP_I386_FILENAME;
				}
			} else if (systemArchitecture.equals(LPUXMIPS_MIPS_IDENTIFIER)) {
				ibsBaseFileName = IBS_GWP_MIPS_FILENAME;
			}
		} else {
			System.out.println(LOG_PREFIX.concat("System architecture could not be detected"));
		}

		return ibsBaseFileName;
	}

	/**
	 * Inner class, so it reads and writes the outer activator's runControl and isRunning flags
	 * directly.
	 */
	private class ThreadedProcessStreamHandler implements Runnable {

		private InputStream inputStream = null;
		private StringBuffer inputStreamBuffer = null;

		public ThreadedProcessStreamHandler(InputStream aInputStream, StringBuffer aInputStreamBuffer) {
			this.inputStream = aInputStream;
			this.inputStreamBuffer = aInputStreamBuffer;
		}

		public void run() {

			System.out.println(LOG_PREFIX.concat("***** Listening from ibsgwp *****"));
			BufferedReader bufferInputStreamReader
					= new BufferedReader(new InputStreamReader(this.inputStream));
			try {
				String line = null;

				while (IBSgwpSActivator.this.runControl) {
					IBSgwpSActivator.this.isRunning = true;
					if ((this.inputStream != null) && (bufferInputStreamReader != null) && (this.inputStreamBuffer != null)) {
						// readLine blocks until the child writes a full line; once the child has
						// exited and its output has ended, it returns null at once, so the loop
						// keeps polling every 500 ms until runControl is cleared.
						line = bufferInputStreamReader.readLine();

						if (line != null) {
							// Each line is appended, logged and then deleted, so the buffer holds
							// at most one line between passes.
							this.inputStreamBuffer.append(line);
						}
						if (this.inputStreamBuffer != null) {
							System.out.println(LOG_PREFIX.concat("RTServlet read from IBS : ".concat(this.inputStreamBuffer.toString())));
							this.inputStreamBuffer.delete(0, this.inputStreamBuffer.length());
						} else
							System.out.println(LOG_PREFIX.concat("bufferInputStreamReader == null"));

						try {
							// An interrupt during this pause ends the loop through break, and the
							// finally block still runs.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							System.out.println(LOG_PREFIX.concat("Stacktrace"));
							e.printStackTrace();
							break;
						}
					} else {
						System.out.println(LOG_PREFIX.concat("Resources for the process's running were not initialized."));
						break;
					}

				}

			} catch (InterruptedIOException e) {
				System.out.println(LOG_PREFIX.concat("Stacktrace"));
				e.printStackTrace();
				this.inputStreamBuffer.append("ThreadedProcessStreamHandler InterruptedInterruptedIOException.");
			} catch (IOException e) {
				System.out.println(LOG_PREFIX.concat("Stacktrace"));
				e.printStackTrace();
				this.inputStreamBuffer.append("ThreadedProcessStreamHandler thread IO error or Stream closed.");
			} finally {
				IBSgwpSActivator.this.isRunning = false;
				try {
					bufferInputStreamReader.close();
					this.inputStream.close();
				} catch (IOException e) {
					System.out.println(LOG_PREFIX.concat("Stacktrace"));
					e.printStackTrace();
				}
			}
		}

	}

}
