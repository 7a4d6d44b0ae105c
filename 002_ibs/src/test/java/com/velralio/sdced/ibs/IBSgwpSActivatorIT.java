/*
 * Integration tests that boot a fresh embedded Felix for each test, install the stubs bundle and
 * the built bundle with a chosen home folder, then start the bundle and poll the captured
 * System.out for lines the started process and the bundle print. Every test goes through install,
 * which sets the framework, redirects System.out into the shared buffer and sets os.arch and the
 * serial. Restore undoes all of that in order.
 */
package com.velralio.sdced.ibs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built bundle in an embedded Felix beside the stubs bundle, with the stand-in binaries
 * of stubs/home, and reads what it logs to System.out.
 */
public class IBSgwpSActivatorIT {

	private static final String SERIAL = "IT4711";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final PrintStream systemOut = System.out;
	/**
	 * Cloned when JUnit builds the instance for a test, before install changes os.arch and the
	 * serial, so restore brings back the JVM's own values.
	 */
	private final Properties systemProperties = (Properties) System.getProperties().clone();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Framework framework;

	@After
	public void restore() throws Exception {
		// The framework is still null when a test fails before install has built it.
		if (this.framework != null) {
			this.framework.stop();
			this.framework.waitForStop(10000);
		}
		// Stopping the framework first keeps whatever the bundle logs while stopping in the buffer
		// instead of the real console.
		System.setOut(this.systemOut);
		System.setProperties(this.systemProperties);
	}

	@Test
	public void startSendsTheSerialAndStopWaitsForTheProcess() throws Exception {
		Bundle bundle = this.install(System.getProperty("ibs.home"));
		bundle.start();
		this.await("ibs.gwp.i386 got SERIAL_" + SERIAL);
		this.await("read from IBS stderr: ibs.gwp.i386 started");
		bundle.stop();
		// Checked right after stop returns, so the line must already be printed by then.
		assertTrue(this.out.toString().contains("IBS base process has ended"));
	}

	@Test
	public void theDualBinaryRunsOnVersion601AndTheMipsOneOnLpuxmips() throws Exception {
		Bundle bundle = this.install(System.getProperty("ibs.home"));
		// Set after install but before start, and the next start in the same framework picks up
		// os.arch set after stop.
		System.setProperty("os.version", "6.0.1");
		bundle.start();
		this.await("ibs.gwp.i386.dual got SERIAL_" + SERIAL);
		bundle.stop();
		System.setProperty("os.arch", "lpuxmips");
		bundle.start();
		this.await("ibs.gwp.mips got SERIAL_" + SERIAL);
	}

	@Test
	public void aDeviceWithoutASerialStillStartsTheProcess() throws Exception {
		Bundle bundle = this.install(System.getProperty("ibs.home"));
		// With no serial, the process is expected to get the text SERIAL_null.
		System.clearProperty("dsdk.machine.serialcode");
		bundle.start();
		this.await("ibs.gwp.i386 got SERIAL_null");
	}

	@Test
	public void aHomePathWithASpaceStillStartsTheProcess() throws Exception {
		// A symbolic link named "ibs home" points to the real home, so the path handed over holds
		// a space.
		Bundle bundle = this.install(Files.createSymbolicLink(this.folder.getRoot().toPath().resolve("ibs home"),
				Paths.get(System.getProperty("ibs.home")).toAbsolutePath()).toString());
		bundle.start();
		this.await("ibs.gwp.i386 got SERIAL_" + SERIAL);
	}

	@Test
	public void aHomeWithoutTheBinaryFailsTheStartAndStartsNoProcess() throws Exception {
		// An empty new folder holds no binary.
		Bundle bundle = this.install(this.folder.newFolder().getPath());
		assertThrows(BundleException.class, bundle::start);
		assertTrue(this.out.toString().contains("The ibs-base library needed for this application was not found"));
		assertFalse(this.out.toString().contains("Starting IBS base process"));
	}

	private Bundle install(String home) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("home", home);
		config.put("org.osgi.framework.storage", this.folder.newFolder().getPath());
		// Stubs' ServerContext answers "home" through BundleContext.getProperty, which reads this
		// config.
		this.framework = new FrameworkFactory().newFramework(config);
		this.framework.start();
		this.framework.getBundleContext().installBundle(new File(System.getProperty("ibs.stubs.bundle")).toURI().toString());
		System.setOut(new PrintStream(this.out, true));
		// Set before the bundle starts, since the tests expect it to read these at start.
		System.setProperty("os.arch", "lpuxi386");
		System.setProperty("dsdk.machine.serialcode", SERIAL);
		return this.framework.getBundleContext().installBundle(new File(System.getProperty("ibs.bundle")).toURI().toString());
	}

	/** Waits, at most five seconds, until the output shows the text. */
	private void await(String text) throws InterruptedException {
		// 100 rounds of 50 ms give the five-second cap, inside the rule's 30-second limit.
		for (int i = 0; i < 100 && !this.out.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		// The whole output is the failure message, so a failed wait shows what was printed.
		assertTrue(this.out.toString(), this.out.toString().contains(text));
	}
}
