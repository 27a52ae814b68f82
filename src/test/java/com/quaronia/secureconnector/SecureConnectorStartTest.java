/*
 * Runs SecureConnector.runConnector against a RelayServer in three setups and checks what it
 * prints and which local ports accept connections: no key file, a key file whose registration no
 * longer matches the settings, and a key registered for the test environment only.
 */
package com.quaronia.secureconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;

import relaystub.RelayServer;

public class SecureConnectorStartTest {

	private static final String NO_REAL_KEY = "운영계 Key가 생성되지 않았습니다.";

	private static final Runnable START = new Runnable() {
		public void run() { new SecureConnector().runConnector(); }
	};

	@Test
	public void startChecksTheRegistrationAndListensWhereKeysAre() throws Exception {
		int relayPort = TestSupport.freePort();
		RelayServer relay = new RelayServer(relayPort);
		relay.start();
		try {
			Properties p = TestSupport.settings(relayPort);
			TestSupport.use(p, "start.properties");
			// Without a registration runConnector prints the notice and returns, so the call
			// completes inside printed.
			assertEquals("등록되지 않은 Client 입니다.", TestSupport.printed(Executors.callable(START)).trim());

			new SecureConnectorRegister(false, false).register();
			Properties moved = new Properties();
			moved.putAll(p);
			// Only the public IP changes, and that alone makes the connector refuse the stored key
			// with the mismatch message.
			moved.setProperty("client.ip.public", "198.51.100.7");
			TestSupport.use(moved, "start-moved.properties");
			assertEquals("실행중인 서버와 Key 파일의 정보가 일치하지 않습니다.", TestSupport.printed(Executors.callable(START)).trim());

			// Registered for TEST only: the test ports listen, the real ones print the notice.
			System.setProperty("batch.prop", "start.properties");
			final int ncbTest = Integer.parseInt(p.getProperty("ncb.test.local.port"));
			final int aspTest = Integer.parseInt(p.getProperty("asp.test.local.port"));
			String out = TestSupport.printed(new Callable<Void>() {
				public Void call() throws Exception {
					Thread connector = new Thread(START);
					// Daemon so that the connector, which keeps listening, does not hold the JVM
					// open.
					connector.setDaemon(true);
					connector.start();
					// send retries connecting for up to ten seconds, so these calls also wait for
					// the connector to start listening; an empty request gets an empty reply.
					assertEquals("", TestSupport.send(ncbTest, ""));
					assertEquals("", TestSupport.send(aspTest, ""));
					return null;
				}
			});
			// Splitting with limit -1 gives one piece more than the number of matches, so 3 means
			// the no-real-key notice was printed exactly twice.
			assertEquals(3, out.split(NO_REAL_KEY, -1).length);
			try {
				// A ConnectException here shows that nothing listens on the ncb real port.
				new Socket("127.0.0.1", Integer.parseInt(p.getProperty("ncb.real.local.port"))).close();
				fail("a port without a key listens");
			} catch (ConnectException expected) {
			}
		} finally {
			relay.close();
		}
	}
}
