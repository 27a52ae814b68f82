/*
 * Raw key bytes: the handshakes send publicKey Base64-encoded and sign and decrypt with
 * privateKey.
 */
package com.quaronia.secureconnector.model;

/**
 * 암호화를 위한 Public/Private키 쌍
 */
public class KeyPairModel {
    public byte[] publicKey;
    public byte[] privateKey;
    
    public KeyPairModel(byte[] publicKey, byte[] privateKey) {
        super();
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
    
}
