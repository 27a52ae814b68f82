/*
 * Checked exception for CryptoManager pool and API failures, carrying a message or a wrapped
 * cause.
 */
package com.quaronia.secureconnector.crypto;

public class CryptoManagerException extends Exception {
    private static final long serialVersionUID = -5640888278031793509L;
    
    public CryptoManagerException(String msg) {
        super(msg);
    }
    
    public CryptoManagerException(Exception e) {
        super(e);
    }
} // class CryptoManagerException
