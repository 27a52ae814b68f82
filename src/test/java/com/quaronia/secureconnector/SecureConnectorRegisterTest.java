/*
 * Checks SecureConnectorRegister.register against one RelayServer for the class, bound to a free
 * loopback port that every configured server port points at. Each test writes its settings with
 * TestSupport.use, which names the file in batch.prop. It then clears U's cached key file with
 * forgetKeyFile before registering, so that no key read by an earlier test is seen. Results are
 * read back from disk through U.loadProperty, and expected failures arrive as RegisterException
 * messages. As the tests use them, the two constructor flags choose the real environment and
 * FORCE.
 */
package com.quaronia.secureconnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quaronia.secureconnector.auth.ClientNetInfo;
import com.quaronia.secureconnector.crypto.CryptoManager;
import com.quaronia.secureconnector.model.CryptoInfoModel;
import com.quaronia.secureconnector.model.KeyPairModel;
import com.quaronia.secureconnector.util.U;

import relaystub.RelayServer;

public class SecureConnectorRegisterTest {

	private static int relayPort;
	private static RelayServer relay;

	@BeforeClass
	public static void startRelay() throws Exception {
		relayPort = TestSupport.freePort();
		relay = new RelayServer(relayPort);
		relay.start();
	}

	@AfterClass
	public static void stopRelay() throws Exception {
		relay.close();
	}

	@Test
	public void registersThroughNcbWhenBothAreUsed() throws Exception {
		Properties p = TestSupport.settings(relayPort);
		// asp points at a closed port: only ncb can answer
		p.setProperty("asp.test.server.port", String.valueOf(TestSupport.freePort()));
		TestSupport.use(p, "register-ncb.properties");
		TestSupport.forgetKeyFile();

		// With asp unreachable, a key file can only be written if ncb answered the registration.
		new SecureConnectorRegister(false, false).register();

		assertKeyFileHolds(false);
	}

	@Test
	public void registersThroughAspWhenNcbIsOff() throws Exception {
		Properties p = TestSupport.settings(relayPort);
		p.setProperty("ncb.use", "0");
		// ncb points at a closed port: only asp can answer
		p.setProperty("ncb.real.server.port", String.valueOf(TestSupport.freePort()));
		TestSupport.use(p, "register-asp.properties");
		TestSupport.forgetKeyFile();

		// The first flag set to true makes the key go to realKey, which assertKeyFileHolds(true)
		// expects, with testKey left null.
		new SecureConnectorRegister(true, false).register();

		assertKeyFileHolds(true);
	}

	@Test
	public void existingKeyIsReplacedOnlyWithForce() throws Exception {
		TestSupport.use(TestSupport.settings(relayPort), "register-force.properties");
		TestSupport.forgetKeyFile();
		new SecureConnectorRegister(false, false).register();
		byte[] first = U.getCryptoInfoModel().testKey.publicKey;

		// Cleared so that the second register reads the key just written from disk and refuses it.
		TestSupport.forgetKeyFile();
		try {
			new SecureConnectorRegister(false, false).register();
			fail("a second key was made without FORCE");
		} catch (RegisterException re) {
			assertEquals("이미 Key가 존재하여 등록 불가합니다. Key 파일을 삭제하거나 FORCE 옵션을 사용하세요", re.getMessage());
		}

		TestSupport.forgetKeyFile();
		new SecureConnectorRegister(false, true).register();
		// Cleared and reloaded so that the comparison reads the replaced file rather than whatever
		// register left cached.
		TestSupport.forgetKeyFile();
		U.loadProperty();
		assertFalse(Arrays.equals(first, U.getCryptoInfoModel().testKey.publicKey));
	}

	@Test
	public void keyFileThatCannotBeWrittenFailsTheRegistration() throws Exception {
		Properties p = TestSupport.settings(relayPort);
		TestSupport.use(p, "register-empty.properties");
		TestSupport.forgetKeyFile();
		U.loadProperty();
		// the empty key file read above stays in use; every write to /dev/full finds the disk full
		p.setProperty("client.key.path", "/dev/full");
		TestSupport.use(p, "register-full.properties");
		try {
			new SecureConnectorRegister(false, false).register();
			fail("the registration succeeded while its key file was not written");
		} catch (RegisterException re) {
			// Writes to /dev/full on Linux fail with ENOSPC, so a message ending in that text
			// shows the write error reaching the caller as a RegisterException.
			assertTrue(re.getMessage(), re.getMessage().endsWith("No space left on device"));
		}
	}

	/** Reads the key file back through U: the env's working pair, no other pair, the client's unique key. */
	private static void assertKeyFileHolds(boolean isReal) throws Exception {
		TestSupport.forgetKeyFile();
		U.loadProperty();
		CryptoInfoModel info = U.getCryptoInfoModel();
		KeyPairModel pair = isReal ? info.realKey : info.testKey;
		assertNull(isReal ? info.testKey : info.realKey);
		// A 2048-bit RSA public key in PKCS#1 DER takes 261 bytes for the modulus INTEGER (4
		// header bytes plus 257 bytes with a sign byte). The exponent 65537 INTEGER takes 5 (2
		// plus 3) and the SEQUENCE header 4, so 261 + 5 + 4 = 270.
		assertEquals(270, pair.publicKey.length);

		CryptoManager manager = CryptoManager.getInstance();
		try {
			byte[] data = "signed by the stored private key".getBytes();
			// Signing with the stored private key and verifying with the stored public key proves
			// that the two halves belong to one pair.
			manager.verifyKeyData(data, manager.signKeyData(data, pair.privateKey), pair.publicKey);
			ClientNetInfo net = ClientNetInfo.getInstance();
			// The unique key must equal the hash of the public IP followed by the MAC address, as
			// ClientNetInfo reports them.
			assertArrayEquals(manager.hashData((net.publicIP + net.macAddress).getBytes()), info.uniqueKey);
		} finally {
			// Released in finally because the pool hands out at most ten managers, as
			// CryptoManagerTest checks.
			CryptoManager.releaseInstance(manager);
		}
	}
}
