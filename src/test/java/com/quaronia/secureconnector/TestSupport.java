package com.quaronia.secureconnector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;

import com.quaronia.secureconnector.util.U;

/**
 * Settings written at run time onto the test classpath, free loopback ports, and a client
 * application's side of a transaction.
 */
public final class TestSupport {

	private TestSupport() { }

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try { return s.getLocalPort(); } finally { s.close(); }
	}

	/** An IPv4 address of a local interface that has a MAC address. */
	public static String interfaceAddress() throws IOException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isLoopback() || ni.getHardwareAddress() == null) continue;
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address) return a.getHostAddress();
			}
		}
		throw new IllegalStateException("no interface with a MAC and an IPv4 address");
	}

	/** Both services enabled, ncb with a 4-digit prefix and asp with a 10-digit one, all on free ports. */
	public static Properties settings(int relayPort) throws IOException {
		File keyDir = Files.createTempDirectory("sc-key").toFile();
		File keyFile = new File(keyDir, "client.key");
		keyDir.deleteOnExit();
		keyFile.deleteOnExit();
		Properties p = new Properties();
		p.setProperty("client.id", "CLIENT0001");
		p.setProperty("client.userid", "USER00001");
		p.setProperty("client.key.path", keyFile.getPath());
		p.setProperty("client.ip.private", interfaceAddress());
		p.setProperty("client.ip.public", "203.0.113.10");
		p.setProperty("ncb.length", "4");
		p.setProperty("asp.length", "10");
		for (String svc : new String[] { "ncb", "asp" }) {
			p.setProperty(svc + ".use", "1");
			for (String env : new String[] { "real", "test" }) {
				p.setProperty(svc + "." + env + ".timeout", "");
				p.setProperty(svc + "." + env + ".local.port", String.valueOf(freePort()));
				p.setProperty(svc + "." + env + ".server.ip", "127.0.0.1");
				p.setProperty(svc + "." + env + ".server.port", String.valueOf(relayPort));
			}
		}
		return p;
	}

	/** Writes the settings onto the classpath under the name and names it with batch.prop. */
	public static void use(Properties p, String name) throws Exception {
		File root = new File(TestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File file = new File(root, name);
		OutputStream out = new FileOutputStream(file);
		try { p.store(out, null); } finally { out.close(); }
		file.deleteOnExit();
		System.setProperty("batch.prop", name);
	}

	/** Forgets the key file that U has read, so that the next load reads it as a new process would. */
	public static void forgetKeyFile() throws Exception {
		Field cached = U.class.getDeclaredField("cryptoInfo");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	/** What the call prints to System.out. */
	public static String printed(Callable<?> c) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try { c.call(); } finally { System.setOut(saved); }
		return buf.toString();
	}

	/** Sends raw bytes to a local port, waiting for it to listen, and reads until the connector closes the connection. */
	public static String send(int port, String raw) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		Socket s;
		while (true) {
			try { s = new Socket("127.0.0.1", port); break; }
			catch (ConnectException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(100);
			}
		}
		try {
			s.setSoTimeout(30000);
			s.getOutputStream().write(raw.getBytes("UTF-8"));
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) buf.write(b);
			return buf.toString("UTF-8");
		} finally {
			s.close();
		}
	}
}
