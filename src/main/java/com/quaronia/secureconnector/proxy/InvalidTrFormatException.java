package com.quaronia.secureconnector.proxy;

/**
 * Handshake 중 송수신 전문에 문제가 있을 때 발생하는 예외
 */
public class InvalidTrFormatException extends Exception {

    private static final long serialVersionUID = -6137717234798562115L;

    public InvalidTrFormatException(String msg) {
        super(msg);
    }
}
