package com.velralio.sdced.ibs;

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
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built bundle in an embedded Felix beside the stubs bundle, with the stand-in binary of
 * stubs/home, and reads what it logs to System.out.
 */
public class IBSgwpSActivatorIT {

	/**
	 * Each test gets an empty root, so the "ibs home" link made under it cannot already exist.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final PrintStream systemOut = System.out;
	/**
	 * A copy, since the object System.getProperties returns is the live one that the setProperty
	 * calls below change.
	 */
	private final Properties systemProperties = (Properties) System.getProperties().clone();
	private Framework framework;

	@After
	public void restore() throws Exception {
		System.setOut(this.systemOut);
		System.setProperties(this.systemProperties);
		this.framework.stop();
		this.framework.waitForStop(10000);
	}

	@Test
	public void startSendsTheSerialAndStopWaitsForTheProcess() throws Exception {
		Map<String, String> config = new HashMap<>();
		// stubs/home, reached through a path that holds a space.
		config.put("home", Files.createSymbolicLink(this.folder.getRoot().toPath().resolve("ibs home"),
				Paths.get(System.getProperty("ibs.home")).toAbsolutePath()).toString());
		// A fresh storage folder, so no bundle cached by an earlier run is loaded again.
		config.put("org.osgi.framework.storage", this.folder.newFolder().getPath());
		this.framework = new FrameworkFactory().newFramework(config);
		this.framework.start();
		BundleContext context = this.framework.getBundleContext();
		context.installBundle(new File(System.getProperty("ibs.stubs.bundle")).toURI().toString());
		Bundle bundle = context.installBundle(new File(System.getProperty("ibs.bundle")).toURI().toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so each println reaches the buffer that await reads without an explicit
		// flush.
		System.setOut(new PrintStream(out, true));
		// The awaited text shows that lpuxi386 makes the bundle start the ibs.gwp.i386 binary.
		System.setProperty("os.arch", "lpuxi386");
		System.setProperty("dsdk.machine.serialcode", "IT4711");

		bundle.start();
		await(out, "ibs.gwp.i386 got SERIAL_IT4711");
		// There is no wait after stop, so the process has to have ended before stop returns.
		bundle.stop();
		assertTrue(out.toString().contains("IBS base process has ended"));

		// A device whose serial can't be read still starts the process.
		System.clearProperty("dsdk.machine.serialcode");
		// The same bundle started again, so the cleared serial must be read at each start.
		bundle.start();
		await(out, "ibs.gwp.i386 got SERIAL_null");
	}

	/** Waits, at most five seconds, until the output shows the process's answer. */
	private static void await(ByteArrayOutputStream out, String text) throws InterruptedException {
		// 100 tries 50 ms apart give the five seconds.
		for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		assertTrue(out.toString(), out.toString().contains(text));
	}
}
