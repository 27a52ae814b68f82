/*
 * Checks the pool behind CryptoManager.getInstance and releaseInstance: at most ten managers, no
 * double release, and reuse of a freed manager. It also checks that a manager's crypto calls leave
 * its library object with one open session and no key objects. Those counts are read by reflection
 * from the private fields mcapi, sessions and objects, so sessionsAndObjects depends on those
 * exact field names.
 */
package com.quaronia.secureconnector.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.dreamsecurity.magiccrypto.exception.MagicCryptoException;
import com.quaronia.secureconnector.model.KeyPairModel;

public class CryptoManagerTest {

    @Test
    public void poolHoldsTenAndRefusesDoubleRelease() throws Exception {
        List<CryptoManager> held = new ArrayList<CryptoManager>();
        for (int i = 0; i < 10; i++) {
            held.add(CryptoManager.getInstance());
        }
        try {
            // The eleventh request throws at once instead of waiting for a release.
            CryptoManager.getInstance();
            fail("an eleventh manager was handed out");
        } catch (CryptoManagerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("최대 암호화 세션 수[10]를 초과하였습니다."));
        }

        CryptoManager released = held.get(3);
        CryptoManager.releaseInstance(released);
        try {
            CryptoManager.releaseInstance(released);
            fail("a released manager was released again");
        } catch (CryptoManagerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("미사용 CryptoManager 반환"));
        }

        // Only held.get(3) is free, so it must be the one handed out again.
        assertSame(released, CryptoManager.getInstance());
        // The reacquired manager is the same object as held.get(3), so each of the ten is released
        // exactly once.
        for (CryptoManager manager : held) {
            CryptoManager.releaseInstance(manager);
        }
    }

    @Test
    public void keyObjectsAndReplacedSessionsAreFreed() throws Exception {
        CryptoManager manager = CryptoManager.getInstance();
        try {
            KeyPairModel pair = manager.makeKeyPair();
            byte[] data = manager.makeRandom(16);
            manager.verifyKeyData(data, manager.signKeyData(data, pair.privateKey), pair.publicKey);
            assertArrayEquals(data, manager.decryptKeyData(manager.encryptKeyData(data, pair.publicKey), pair.privateKey));
            // hashData gives 32 bytes, which serve as the symmetric key, while the 16 random bytes
            // serve as the IV, one AES block.
            byte[] key = manager.hashData(data);
            assertArrayEquals(data, manager.decryptTrData(manager.encryptTrData(data, key, data), key, data));
            // One session and no key objects: each key object made for an operation is destroyed,
            // and no session stays open beyond one.
            assertEquals("[1, 0]", sessionsAndObjects(manager));

            try {
                // 256 bytes is the size of a 2048-bit RSA signature, so verification runs and
                // rejects the all-zero value.
                manager.verifyKeyData(data, new byte[256], pair.publicKey);
                fail("a wrong signature verified");
            } catch (MagicCryptoException expected) {
            }
            // Even after a failed verify, no key object is left behind.
            assertEquals("[1, 0]", sessionsAndObjects(manager));
        } finally {
            CryptoManager.releaseInstance(manager);
        }
    }

    /** How many sessions the manager's crypto library holds open, and how many key objects they hold. */
    private static String sessionsAndObjects(CryptoManager manager) throws Exception {
        Map<?, ?> sessions = (Map<?, ?>) field(field(manager, "mcapi"), "sessions");
        int objects = 0;
        for (Object session : sessions.values()) {
            objects += ((Map<?, ?>) field(session, "objects")).size();
        }
        return "[" + sessions.size() + ", " + objects + "]";
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
