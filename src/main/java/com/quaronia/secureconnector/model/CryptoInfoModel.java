/*
 * Groups the realKey and testKey pairs with a uniqueKey byte array, keeping the passed references
 * as they are.
 */
package com.quaronia.secureconnector.model;

/**
 * 매번 새로 사용하지 않고 재활용하는 고정 정보들
 */
public class CryptoInfoModel {
    public KeyPairModel realKey;
    public KeyPairModel testKey;
    public byte[] uniqueKey;
  
    public CryptoInfoModel(KeyPairModel realKey, KeyPairModel testKey, byte[] uniqueKey) {
        super();
        this.realKey = realKey;
        this.testKey = testKey;
        this.uniqueKey = uniqueKey;
    }   
}
