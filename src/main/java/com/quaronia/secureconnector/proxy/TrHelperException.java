/*
 * Signals a failed exchange; sendTrData throws it when every resend still returns code "2".
 */
package com.quaronia.secureconnector.proxy;

/**
 * 송수신 도중에 발생되는 exception입니다.
 */
public class TrHelperException extends Exception{

    private static final long serialVersionUID = -7120949385009439801L;

    public TrHelperException(String msg) {
        super(msg);
    }
}
