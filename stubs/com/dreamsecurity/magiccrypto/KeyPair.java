/*
 * Stand-in for the crypto vendor's library, which no registry serves: a generated RSA key pair,
 * the public key as the DER of PKCS#1 RSAPublicKey and the private key as PKCS#8.
 */
package com.dreamsecurity.magiccrypto;

public class KeyPair {
    private final byte[] publicKey;
    private final byte[] privateKey;

    KeyPair(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
