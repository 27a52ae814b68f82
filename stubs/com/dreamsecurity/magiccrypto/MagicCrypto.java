/*
 * Stand-in for the crypto vendor's library, which no registry serves. It has only the members
 * that CryptoManager calls, in the forms in which it calls them, and does their work with the
 * JDK's own crypto: RSA 2048 (public keys as the DER of PKCS#1 RSAPublicKey, private keys as
 * PKCS#8), SHA256withRSA signatures, RSA PKCS#1 v1.5 for RSA key objects, AES/CBC/PKCS5Padding
 * for 32-byte symmetric key objects, SHA-256 digests and SecureRandom. The int mechanism
 * arguments are taken as they come; the key object decides the algorithm.
 */
package com.dreamsecurity.magiccrypto;

import com.dreamsecurity.magiccrypto.exception.MagicCryptoException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one session object per handle and shares the handle counter with key objects, so a session
 * handle and a key handle never repeat. MC_Initialize must run before MC_OpenSession. Each Init
 * call stores a Signature, Cipher or MessageDigest on its session, and the matching call uses it,
 * throwing MagicCryptoException if no Init ran. MC_Verify throws when a signature fails rather
 * than returning a result. A non-32-byte key that is not PKCS#8 must be exactly one DER sequence
 * of modulus and exponent, with no trailing bytes. Unknown sessions or key objects also throw.
 */
public class MagicCrypto {
    private static volatile boolean initialized = false;
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final SecureRandom random = new SecureRandom();

    private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();

    /** One session's key objects and the operation that its last Init prepared. */
    private static class Session {
        int apiMode;
        final Map<Long, Key> objects = new HashMap<Long, Key>();
        Signature signature;
        Cipher cipher;
        MessageDigest digest;
    }

    public static void MC_Initialize() {
        initialized = true;
    }

    public static String MC_GetVersion() {
        return "MagicCrypto stand-in 1.0";
    }

    public long MC_OpenSession() throws MagicCryptoException {
        if (!initialized) {
            throw new MagicCryptoException("MC_Initialize has not run");
        }
        long handle = lastHandle.incrementAndGet();
        sessions.put(handle, new Session());
        return handle;
    }

    public void MC_SetApiMode(long session, int mode) throws MagicCryptoException {
        session(session).apiMode = mode;
    }

    public void MC_CloseSession(long session) throws MagicCryptoException {
        if (sessions.remove(session) == null) {
            throw new MagicCryptoException("unknown session [" + session + "]");
        }
    }

    public KeyPair MC_GenerateKeyPair(long session, int mechanism, byte[] param) throws MagicCryptoException {
        session(session);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            java.security.KeyPair pair = generator.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            byte[] pkcs1 = der(0x30, der(0x02, pub.getModulus().toByteArray()),
                    der(0x02, pub.getPublicExponent().toByteArray()));
            return new KeyPair(pkcs1, pair.getPrivate().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("key pair generation failed", e);
        }
    }

    public byte[] MC_GenerateRandom(long session, int mechanism, int length) throws MagicCryptoException {
        session(session);
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /** A 32-byte symmetric key, a PKCS#8 private key or a PKCS#1 public key becomes a key object. */
    public long MC_CreateObject(long session, byte[] keyData) throws MagicCryptoException {
        Session s = session(session);
        Key key;
        try {
            if (keyData.length == 32) {
                key = new SecretKeySpec(keyData, "AES");
            } else {
                try {
                    key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyData));
                } catch (InvalidKeySpecException notPkcs8) {
                    int[] pos = {0};
                    byte[] seq = readDer(keyData, pos, 0x30);
                    if (pos[0] != keyData.length) {
                        throw new IllegalArgumentException("trailing bytes after the key");
                    }
                    pos[0] = 0;
                    BigInteger modulus = new BigInteger(readDer(seq, pos, 0x02));
                    BigInteger exponent = new BigInteger(readDer(seq, pos, 0x02));
                    key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("not a usable key", e);
        } catch (RuntimeException e) {
            throw new MagicCryptoException("not a usable key", e);
        }
        long handle = lastHandle.incrementAndGet();
        s.objects.put(handle, key);
        return handle;
    }

    public void MC_DestroyObject(long session, long keyObject) throws MagicCryptoException {
        if (session(session).objects.remove(keyObject) == null) {
            throw new MagicCryptoException("unknown key object [" + keyObject + "]");
        }
    }

    public void MC_SignInit(long session, int mechanism, byte[] param, long keyObject) throws MagicCryptoException {
        signatureInit(session(session), keyObject, true);
    }

    public byte[] MC_Sign(long session, byte[] data) throws MagicCryptoException {
        Signature signature = session(session).signature;
        if (signature == null) {
            throw new MagicCryptoException("MC_SignInit has not run");
        }
        try {
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("sign failed", e);
        }
    }

    public void MC_VerifyInit(long session, int mechanism, byte[] param, long keyObject) throws MagicCryptoException {
        signatureInit(session(session), keyObject, false);
    }

    public void MC_Verify(long session, byte[] data, byte[] signedData) throws MagicCryptoException {
        Signature signature = session(session).signature;
        if (signature == null) {
            throw new MagicCryptoException("MC_VerifyInit has not run");
        }
        boolean valid;
        try {
            signature.update(data);
            valid = signature.verify(signedData);
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("verify failed", e);
        }
        if (!valid) {
            throw new MagicCryptoException("signature does not verify");
        }
    }

    public void MC_EncryptInit(long session, int mechanism, long keyObject, byte[] iv) throws MagicCryptoException {
        cipherInit(session(session), Cipher.ENCRYPT_MODE, keyObject, iv);
    }

    public byte[] MC_Encrypt(long session, byte[] data) throws MagicCryptoException {
        return cipherFinal(session(session), data);
    }

    public void MC_DecryptInit(long session, int mechanism, long keyObject, byte[] iv) throws MagicCryptoException {
        cipherInit(session(session), Cipher.DECRYPT_MODE, keyObject, iv);
    }

    public byte[] MC_Decrypt(long session, byte[] data) throws MagicCryptoException {
        return cipherFinal(session(session), data);
    }

    public void MC_DigestInit(long session, int mechanism) throws MagicCryptoException {
        try {
            session(session).digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("digest init failed", e);
        }
    }

    public byte[] MC_Digest(long session, byte[] data) throws MagicCryptoException {
        MessageDigest digest = session(session).digest;
        if (digest == null) {
            throw new MagicCryptoException("MC_DigestInit has not run");
        }
        return digest.digest(data);
    }

    private Session session(long session) throws MagicCryptoException {
        Session s = sessions.get(session);
        if (s == null) {
            throw new MagicCryptoException("unknown session [" + session + "]");
        }
        return s;
    }

    private static Key key(Session s, long keyObject) throws MagicCryptoException {
        Key key = s.objects.get(keyObject);
        if (key == null) {
            throw new MagicCryptoException("unknown key object [" + keyObject + "]");
        }
        return key;
    }

    private static void signatureInit(Session s, long keyObject, boolean sign) throws MagicCryptoException {
        Key key = key(s, keyObject);
        try {
            s.signature = Signature.getInstance("SHA256withRSA");
            if (sign) {
                s.signature.initSign((PrivateKey) key);
            } else {
                s.signature.initVerify((PublicKey) key);
            }
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("signature init failed", e);
        } catch (ClassCastException e) {
            throw new MagicCryptoException("not a " + (sign ? "private" : "public") + " key object", e);
        }
    }

    private static void cipherInit(Session s, int mode, long keyObject, byte[] iv) throws MagicCryptoException {
        Key key = key(s, keyObject);
        try {
            if (key instanceof SecretKey) {
                s.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                s.cipher.init(mode, key, new IvParameterSpec(iv));
            } else {
                s.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                s.cipher.init(mode, key);
            }
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("cipher init failed", e);
        } catch (RuntimeException e) {
            throw new MagicCryptoException("cipher init failed", e);
        }
    }

    private static byte[] cipherFinal(Session s, byte[] data) throws MagicCryptoException {
        if (s.cipher == null) {
            throw new MagicCryptoException("cipher init has not run");
        }
        try {
            return s.cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new MagicCryptoException("cipher failed", e);
        }
    }

    /** DER element: tag, definite length, the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.write(content.toByteArray(), 0, length);
        return out.toByteArray();
    }

    /** Reads the DER element at pos[0], which must have the tag, returns its content and moves pos[0] past it. */
    private static byte[] readDer(byte[] data, int[] pos, int tag) {
        int p = pos[0];
        if (data[p++] != tag) {
            throw new IllegalArgumentException("DER tag " + tag + " expected");
        }
        int length = data[p++] & 0xFF;
        if (length >= 0x80) {
            int count = length & 0x7F;
            length = 0;
            while (count-- > 0) {
                length = (length << 8) | (data[p++] & 0xFF);
            }
        }
        if (length < 0 || p + length > data.length) {
            throw new IllegalArgumentException("DER length beyond the data");
        }
        pos[0] = p + length;
        return Arrays.copyOfRange(data, p, p + length);
    }
}
