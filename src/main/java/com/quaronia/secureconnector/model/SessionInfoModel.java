/*
 * Result of a handshake: the helpers store the server-given session ID, the hashed session key
 * and, as iv, the decrypted server random.
 */
package com.quaronia.secureconnector.model;

import java.util.Calendar;

/**
 * Session-Key 및 초기화 벡터
 */
public class SessionInfoModel {
    public String sessionId;
    public byte[] sessionKey;
    public byte[] iv;
    public long timestamp;
    
    public SessionInfoModel(String sessionId, byte[] sessionKey, byte[] iv) {
        super();
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.iv = iv;
        // Creation time in epoch milliseconds.
        this.timestamp = Calendar.getInstance().getTimeInMillis();
    }    
}
