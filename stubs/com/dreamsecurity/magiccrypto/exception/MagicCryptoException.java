/*
 * Stand-in for the crypto vendor's library, which no registry serves: the exception that its
 * calls throw.
 */
package com.dreamsecurity.magiccrypto.exception;

public class MagicCryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public MagicCryptoException(String msg) {
        super(msg);
    }

    public MagicCryptoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
