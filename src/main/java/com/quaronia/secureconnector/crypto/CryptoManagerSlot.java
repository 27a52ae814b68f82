/*
 * Pool entry pairing a CryptoManager with its list index; CryptoManager sets isUsed on hand-out
 * and clears it on release.
 */
package com.quaronia.secureconnector.crypto;

public class CryptoManagerSlot {
    public boolean isUsed;
    public int idx;
    public CryptoManager manager;
    
    
    public CryptoManagerSlot(boolean isUsed, int idx, CryptoManager manager)
    {
        this.isUsed  = isUsed;
        this.idx     = idx;
        this.manager = manager;
    } // CryptoManagerSlot()

} // class CryptoManagerSlot
