/*
 * Checks that the two log services installed by a host receive output. The test writes a
 * properties file into a temporary directory with "log" and "stack" keys at level 7 and installs
 * both services before the provider starts. It then has the peer send OPTIONS and shuts the
 * provider down. Finally it checks that the library file mentions "Provider" and that the stack
 * file holds the OPTIONS request line.
 */
package com.cisco.jasmin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

import com.cisco.jasmin.impl.ds.log.Log;
import com.cisco.jasmin.impl.ds.log.StackLog;
import com.cisco.jasmin.impl.log.TwoWritersLogServiceImpl;

/**
 * J16: the host's log services get the library's lines and the stack's wire trace.
 */
public class LoggingTest extends ProviderFixture {

	@Test
	public void providerAndStackLinesReachTheConfiguredFiles() throws Exception {
		File dir = Files.createTempDirectory("jasmin-log").toFile();
		File config = new File(dir, "log.properties");
		File jasmin = new File(dir, "jasmin.log");
		File stack = new File(dir, "stack.log");
		try (FileWriter w = new FileWriter(config)) {
			w.write("log.fileName=" + jasmin.getPath() + "\nlog.fileLevel=7\n"
					+ "stack.fileName=" + stack.getPath() + "\nstack.fileLevel=7\n");
		}
		Log.addService(new TwoWritersLogServiceImpl("jasmin", config.getPath(), "log"));
		// The third argument, "stack", matches the prefix of the stack keys written to the file,
		// as "log" does for the library log.
		StackLog.addService(new TwoWritersLogServiceImpl("stack", config.getPath(), "stack"));
		try (SipPeer peer = new SipPeer(PORT)) {
			start(mode1(peer.port()));
			peer.send(peer.request("OPTIONS", "1000", "log1@peer", "", null, null));
			assertNotNull(peer.expect("200", 5000));
			provider.shutdown();
		}
		String jasminText = new String(Files.readAllBytes(jasmin.toPath()));
		assertTrue(jasminText.contains("Provider"));
		assertTrue(new String(Files.readAllBytes(stack.toPath())).contains("OPTIONS sip:1000@127.0.0.1"));
	}
}
