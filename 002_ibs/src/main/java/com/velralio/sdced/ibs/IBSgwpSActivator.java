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

public class IBSgwpSActivator implements BundleActivator {

	private static final String LOG_PREFIX = "[IBS-Servlet]";

	// detection
	private static final String OS_ARCH_IDENTIFIER = "os.arch";
	private static final String OS_VERSION_IDENTIFIER = "os.version";
	private static final String LPUX_I386_DUAL_CORE_IDENTIFIER = "6.0.1";
	// architectures and their binary file names
	private static final String LPUXMIPS_MIPS_IDENTIFIER = "lpuxmips";
	private static final String IBS_GWP_MIPS_FILENAME = "ibs.gwp.mips";

	private static final String LPUXI386_INTEL_IDENTIFIER = "lpuxi386";
	private static final String IBS_GWP_I386_FILENAME = "ibs.gwp.i386";

	private static final String IBS_GWP_I386_DUAL_FILENAME = "ibs.gwp.i386.dual";

	private static final String DSDK_MACHINE_SERIALCODE_IDENTIFIER = "dsdk.machine.serialcode";
	private static final String NEW_LINE = String.valueOf('\n');
	private static final String SERIAL_CODE_PREFIX = "SERIAL_";
	/**
	 * The trailing newline marks the end of the command for a process that reads its input line by
	 * line.
	 */
	private static final String STOP_COMMAND = "STOP" + NEW_LINE; // "STOP\n"


	private String binaryPath = null;
	private Process ibsBaseProcess = null;
	private InputStream processInputStream = null;
	private InputStream processErrorStream = null;
	private Thread stdoutThread = null;
	private Thread stderrThread = null;
	private OutputStream processOutputStream = null;
	private BufferedWriter processStreamWriter = null;

	/**
	 * This is shared between the activator thread and both reader threads. It is set to false only
	 * in stopProcessThread.
	 */
	private volatile boolean runControl = true;

	/**
	 * When we start the bundle, we detect the filename and the path of the binary and the serial of the device.
	 * We also start a new process for running the ibs-base binary and reading its streams.
	 */
	@Override
	public void start(BundleContext aBundleContext) throws Exception {
		this.log("*****IBSgwp Servlet starting*****"); // log

		// get the file path of bundle's home folder
		String homeFolder = (String) ServerContext.getProperty(aBundleContext, "home");

		//get filename
		String ibsBaseFileName = this.detectIbsBaseBinaryFileName();
		this.log("ibs-base FileName: ".concat(ibsBaseFileName));

		// resolve the full path of the binary in the home folder
		this.detectIbsBaseBinaryPath(homeFolder, ibsBaseFileName);
		this.log("ibs-base binaryPath: ".concat(this.binaryPath));

		String serialCode = this.detectDeviceSerialCode();

		//create the streams for our ibs-base process

		this.initializeCommandExecutionProcess();

		// send the serial code to the ibs-base process
		this.sendCommand(serialCode);


	}

	/**
	 * Helping method for printing and identifying all the logs of this servlet.
	 */
	private void log(String message) {

		System.out.println(LOG_PREFIX.concat(message));

	}

	/**
	 * Starts a process running the ibs-base binary, and threads reading its output and error streams.
	 */
	private void initializeCommandExecutionProcess() {


		this.log("***** Starting IBS base process : ".concat(binaryPath));

		try {
			// create a new process with our binary given in the command.
			// binaryPath is the command's only element, with no arguments, even if it holds
			// spaces. The serial is passed later through stdin instead.
			ibsBaseProcess = Runtime.getRuntime().exec(new String[] { binaryPath });

			// initialize process streams
			processOutputStream = ibsBaseProcess.getOutputStream();
			// Commands reach the process through its stdin via this writer. sendCommand only
			// writes if this was set.
			processStreamWriter = new BufferedWriter(new OutputStreamWriter(processOutputStream));
			processInputStream = ibsBaseProcess.getInputStream();
			processErrorStream = ibsBaseProcess.getErrorStream();

			// set up runnable threads for each stream.
			ThreadedProcessStreamHandler stdoutHandler = new ThreadedProcessStreamHandler(processInputStream,
					"stdout");
			// stdout and stderr are drained by separate threads, so neither pipe fills up and
			// stalls the process while the other is being read.
			ThreadedProcessStreamHandler stderrHandler = new ThreadedProcessStreamHandler(processErrorStream,
					"stderr");

			// start both output and error stream threads.
			stdoutThread = new Thread(stdoutHandler);
			// Both reader threads start only after all streams are taken from the process. An
			// exception before this point leaves the thread fields null, and stopProcessThread
			// then skips its join loop.
			stdoutThread.start();
			stderrThread = new Thread(stderrHandler);
			stderrThread.start();

		} catch (SecurityException e) {
			this.log("SecurityException : ".concat(e.getMessage()));
		} catch (IOException e) {
			this.log("IOException : ".concat(e.getMessage()));
		}

	}

	/**
	 * Sends a String command as an input to the active/waiting ibs-base process.
	 * 
	 * @param aCommand the command text to write
	 */
	private void sendCommand(String aCommand) {
		try {

			if (this.processStreamWriter != null) {
				// write to stream using writer
				this.log("***** Write : ".concat(aCommand));
				this.processStreamWriter.write(aCommand);
				// The BufferedWriter holds written text until flushed. Without this flush the
				// process would not receive the command until the buffer filled or the writer
				// closed.
				this.processStreamWriter.flush();
				this.log("***** Write Ended *****");
			} else {
				this.log("Error while writing the command to the processOutputStream");
			}

		} catch (InterruptedIOException e) {
			this.log("InterruptedIOException: ".concat(e.getMessage()));
		} catch (IOException e) {
			this.log("IOException: ".concat(e.getMessage()));
		}
	}

	@Override
	public void stop(BundleContext aBundleContext) throws Exception {

		this.log("*****IBSgwp Servlet stoping*****");

		//send a stop command and stop the process
		if (this.ibsBaseProcess != null) {
			// STOP is written before waiting, because waitFor alone would block until the process
			// exits on its own.
			this.sendCommand(STOP_COMMAND);
			this.stopProcessThread();
		}

	}

	private void stopProcessThread() {

		this.log("stoping command thread and closing resources");
		// This flushes stdout so the shutdown log is written before the blocking wait.
		this.flushLog();
		//wait for the ibs process to end
		try {
			// This blocks until the process exits, so the process must react to STOP_COMMAND for
			// stop() to return.
			this.ibsBaseProcess.waitFor();
			this.log("IBS base process has ended");
			this.flushLog();

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		//stop the handler threads if they were started
		if (this.stdoutThread != null && this.stderrThread != null) {

			// we need to stop the listening for all threads
			this.runControl = false;

			// poll every 0.1 sec until both threads have ended
			while (stdoutThread.isAlive() || stderrThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			this.log("stopProcessThread - thread is closed");
		}

		// close the process input writer
		try {
			// The writer is closed before destroy(), which ends the process's stdin from this
			// side.
			this.processStreamWriter.close();
			this.log("stopProcessThread - stream writer is closed");
		} catch (IOException e) {
			this.log("IOException: ".concat(e.getMessage()));
		}

		// _kill_ the process, no matter the current state
		if (this.ibsBaseProcess != null) {
			// destroy() runs even after a normal exit, so the process is ended in every path that
			// reaches here.
			this.ibsBaseProcess.destroy();
			// Clearing the reference makes a later stop() skip the shutdown sequence.
			this.ibsBaseProcess = null;
		}

		this.log("stopProcessThread - ibsBaseProcess destroyed");
	}

	private void flushLog() {
		System.out.flush();
	}

	/**
	 * Returns the serial number of the system through its properties.
	 *
	 */
	private String detectDeviceSerialCode() {
		String serialNumber;
		SystemInfo si = new SystemInfo();

		serialNumber = si.getProperty(DSDK_MACHINE_SERIALCODE_IDENTIFIER);
		if (serialNumber == null) {
			this.log("System's serial number could not be detected");
		}

		this.log("serialNumber: ".concat(String.valueOf(serialNumber)));
		// The command sent is "SERIAL_" plus the serial plus a newline. For example, serial
		// "ABC123" becomes "SERIAL_ABC123\n".
		return SERIAL_CODE_PREFIX.concat(String.valueOf(serialNumber)).concat(NEW_LINE);
	}

	/**
	 * Search in the home folder of our bundle about the location of our ibs-base binary/ies.
	 * Sets the internal string for our process command runner to run.
	 * @param homeFolder the bundle's home folder
	 * @param ibsBaseFileName the file name of the binary
	 */
	private void detectIbsBaseBinaryPath(String homeFolder, String ibsBaseFileName) throws FileNotFoundException {

		File cmdFile;

		cmdFile = new File(homeFolder, ibsBaseFileName);

		if (cmdFile.exists()) {
			// binaryPath is only set when the file exists. Otherwise it keeps its previous value.
			this.binaryPath = cmdFile.getPath();
		} else {
			this.log("The ibs-base library needed for this application was not found");
		}
	}

	/**
	 * Returns the file name of the ibs-base binary that our operating system needs.
	 * @return the file name, or null if the architecture is not known
	 */
	private String detectIbsBaseBinaryFileName() {

		String ibsBaseFileName = null;

		String systemArchitecture = System.getProperty(OS_ARCH_IDENTIFIER);
		String osVersion = System.getProperty(OS_VERSION_IDENTIFIER);
		this.log("os.version: ".concat(osVersion));

		if (systemArchitecture != null) {
			// we need now to distinguish according to the architecture, then follow the version details
			if (systemArchitecture.equals(LPUXI386_INTEL_IDENTIFIER)) {
				// The dual file is chosen only for an exact os.version match on lpuxi386. Any
				// other version, or a null version, falls back to the plain i386 binary.
				if (osVersion != null && osVersion.equals(LPUX_I386_DUAL_CORE_IDENTIFIER)) {
					ibsBaseFileName = IBS_GWP_I386_DUAL_FILENAME;
				} else {
					ibsBaseFileName = IBS_GWP_I386_FILENAME;
				}
			} else if (systemArchitecture.equals(LPUXMIPS_MIPS_IDENTIFIER)) {
				// Any other architecture leaves the name null.
				ibsBaseFileName = IBS_GWP_MIPS_FILENAME;
			}
		} else {
			this.log("System architecture could not be detected");
		}

		return ibsBaseFileName;
	}

	/**
	 * private ThreadedProcessStreamHandler 
	 * 
	 * Reads the lines of one of the process's streams and logs them.
	 * 
	 */
	private class ThreadedProcessStreamHandler implements Runnable {

		private InputStream inputStream = null; // the stream passed into the constructor.
		private String name = null; // handler name e.g stdout, stderr.

		/**
		 * ThreadedProcessStreamHandler constructor. Threaded stream handling is important 
		 * 
		 * to prevent program from blocking.
		 * 
		 * @param aInputStream the stream to read
		 * @param name the handler name
		 */
		public ThreadedProcessStreamHandler(InputStream aInputStream, String name) {
			this.inputStream = aInputStream;
			this.name = name;
		}

		/**
		 * Reads and logs lines until stopped, then closes the stream.
		 * 
		 * 
		 */
		@Override
		public void run() {

			IBSgwpSActivator.this.log("***** Listening from ibsgwp *****");

			String line = null;

			//the stream is the stdout or the stderr of the process
			BufferedReader streamBufferedReader = new BufferedReader(new InputStreamReader(this.inputStream));

			try {
				while (IBSgwpSActivator.this.runControl) { // keep listening to stream until stopped.

					// This check runs on every pass, but the fields are fixed at construction, so
					// it can only stop the loop on the first pass.
					if (this.inputStream == null || streamBufferedReader == null) {
						IBSgwpSActivator.this.log("Resources for the process's running were not initialized.");
						break; //abort reading
					}

					// readLine returns null at end of stream. The loop then keeps polling until
					// runControl turns false, and logs nothing for null lines.
					line = streamBufferedReader.readLine(); // read a line.

					if (line != null) {
						IBSgwpSActivator.this.log(new StringBuffer(" read from IBS ") //
								.append(this.name) //
								.append(": ") //
								.append(line) //
								.toString());
					}

					try {
						if (IBSgwpSActivator.this.runControl) { // not stopped
							// The sleep is skipped once stopped, so the thread reaches the finally
							// block and closes its stream without an extra delay.
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						IBSgwpSActivator.this.log(e.getMessage());
						e.printStackTrace();
						break;
					}
				}
			} catch (InterruptedIOException e) {
				IBSgwpSActivator.this.log(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				IBSgwpSActivator.this.log(e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					// Both the reader and the raw stream are closed when the loop ends, whether by
					// the flag, an interrupt or an IOException.
					streamBufferedReader.close();
					this.inputStream.close();
				} catch (IOException e) {
					IBSgwpSActivator.this.log(e.getMessage());
					e.printStackTrace();
				}

			}
			IBSgwpSActivator.this.log("***** Stopped listening from ibsgwp *****");

		}

	}

}
