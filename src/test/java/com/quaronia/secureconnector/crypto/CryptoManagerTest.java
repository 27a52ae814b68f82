package com.quaronia.secureconnector.crypto;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CryptoManagerTest {

    @Test
    public void poolHoldsTenAndRefusesDoubleRelease() throws Exception {
        List<CryptoManager> held = new ArrayList<CryptoManager>();
        for (int i = 0; i < 10; i++) {
            held.add(CryptoManager.getInstance());
        }
        try {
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

        assertSame(released, CryptoManager.getInstance());
    }
}
