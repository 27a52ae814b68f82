/*
 * Registers both the test and the real key, starts one connector for the whole class and records
 * every TrLog message in trLog through an extra appender. Each test sends raw length-prefixed
 * requests to a local port and compares the reply and the stage sequence that stages() rebuilds
 * from trLog. The relay is static and is replaced by one test, so later requests reach a fresh
 * RelayServer on the same port.
 */
package com.quaronia.secureconnector;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relaystub.RelayServer;

/** A registered connector on its own thread, relaying client applications' transactions to the relay stand-in. */
public class SecureConnectorTest {

	private static int relayPort;
	private static RelayServer relay;
	private static Properties settings;
	/**
	 * Synchronized because the appender adds from connector threads while stages reads under the
	 * list's lock.
	 */
	private static final List<String> trLog = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startConnector() throws Exception {
		relayPort = TestSupport.freePort();
		relay = new RelayServer(relayPort);
		relay.start();
		settings = TestSupport.settings(relayPort);
		TestSupport.use(settings, "connector.properties");
		new SecureConnectorRegister(false, false).register();
		// Both environments are registered so that all four local ports listen; a port without a
		// key does not listen.
		new SecureConnectorRegister(true, false).register();

		// Attached before the connector starts so that no stage message is missed.
		Logger.getLogger("TrLog").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) { trLog.add(event.getRenderedMessage()); }
			public void close() { }
			public boolean requiresLayout() { return false; }
		});
		Thread connector = new Thread(new Runnable() {
			public void run() { new SecureConnector().runConnector(); }
		});
		connector.setDaemon(true);
		connector.start();
	}

	@AfterClass
	public static void stopRelay() throws Exception {
		relay.close();
	}

	private static int port(String key) {
		return Integer.parseInt(settings.getProperty(key));
	}

	/** The TrLog stages, in order, of the transaction whose body this is. */
	private static List<String> stages(String body) {
		List<String> stages = new ArrayList<String>();
		synchronized (trLog) {
			String txId = null;
			for (String m : trLog) {
				// A stage-1 message ending in "][1][body]" identifies the transaction: for
				// "[42][1][NCB-one]" txId becomes "[42]". If the body appears more than once, the
				// last match wins.
				if (m.endsWith("][1][" + body + "]")) txId = m.substring(0, m.indexOf(']') + 1);
			}
			for (String m : trLog) {
				// Skips txId and the following '[' and keeps one character, so "[42][6]..." yields
				// "6"; stages are therefore single digits.
				if (txId != null && m.startsWith(txId)) stages.add(m.substring(txId.length() + 1, txId.length() + 2));
			}
		}
		return stages;
	}

	/** Two transactions on a local port: both echoed with the prefix width, the first makes the session, the second reuses it. */
	private static void relaysTwoOnOneSession(String portKey, String prefix, String name) throws Exception {
		int port = port(portKey);
		// The prefix is the body length: "NCB-one" has 7 characters, hence "0007", and the whole
		// request, prefix included, comes back.
		assertEquals(prefix + name + "-one", TestSupport.send(port, prefix + name + "-one"));
		assertEquals(prefix + name + "-two", TestSupport.send(port, prefix + name + "-two"));
		// Stages 6 and 7 appear only on the first transaction, between 1 and 2; the second
		// transaction goes straight from 1 to 2.
		assertEquals(asList("1", "6", "7", "2", "3", "4"), stages(name + "-one"));
		assertEquals(asList("1", "2", "3", "4"), stages(name + "-two"));
	}

	@Test
	public void ncbRelaysWithFourDigitPrefix() throws Exception {
		relaysTwoOnOneSession("ncb.test.local.port", "0007", "NCB");
	}

	@Test
	public void aspRelaysWithTenDigitPrefix() throws Exception {
		relaysTwoOnOneSession("asp.test.local.port", "0000000007", "ASP");
	}

	@Test
	public void sessionForgottenByTheRelayIsRenewed() throws Exception {
		int port = port("ncb.real.local.port");
		assertEquals("0006before", TestSupport.send(port, "0006before"));

		// A new relay on the same port has none of the sessions the connector set up before.
		relay.close();
		relay = new RelayServer(relayPort);
		relay.start();

		assertEquals("0005after", TestSupport.send(port, "0005after"));
		// The first attempt runs 1, 2, 3 on the old session, then 6 and 7 make a new one, and 2,
		// 3, 4 complete the transaction.
		assertEquals(asList("1", "2", "3", "6", "7", "2", "3", "4"), stages("after"));
	}

	@Test
	public void badLengthPrefixClosesWithNoReply() throws Exception {
		// "00000000-1" fills asp's ten prefix digits but is not a valid length, and "ABCD" is not
		// a number for ncb; each connection is closed with nothing written back.
		assertEquals("", TestSupport.send(port("asp.real.local.port"), "00000000-1BROKEN"));
		assertEquals("", TestSupport.send(port("ncb.real.local.port"), "ABCDWXYZ"));
	}
}
