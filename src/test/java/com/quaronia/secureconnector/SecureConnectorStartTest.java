package com.quaronia.secureconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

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
			assertEquals("등록되지 않은 Client 입니다.", TestSupport.printed(START).trim());

			new SecureConnectorRegister(false, false).register();
			Properties moved = new Properties();
			moved.putAll(p);
			moved.setProperty("client.ip.public", "198.51.100.7");
			TestSupport.use(moved, "start-moved.properties");
			assertEquals("실행중인 서버와 Key 파일의 정보가 일치하지 않습니다.", TestSupport.printed(START).trim());

			// Registered for TEST only: the test ports listen, the real ones print the notice.
			System.setProperty("batch.prop", "start.properties");
			PrintStream saved = System.out;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			System.setOut(new PrintStream(out, true));
			try {
				Thread connector = new Thread(START);
				connector.setDaemon(true);
				connector.start();
				assertEquals("", TestSupport.send(Integer.parseInt(p.getProperty("ncb.test.local.port")), ""));
				assertEquals("", TestSupport.send(Integer.parseInt(p.getProperty("asp.test.local.port")), ""));
			} finally {
				System.setOut(saved);
			}
			assertEquals(3, out.toString().split(NO_REAL_KEY, -1).length);
			try {
				new Socket("127.0.0.1", Integer.parseInt(p.getProperty("ncb.real.local.port"))).close();
				fail("a port without a key listens");
			} catch (ConnectException expected) {
			}
		} finally {
			relay.close();
		}
	}
}
