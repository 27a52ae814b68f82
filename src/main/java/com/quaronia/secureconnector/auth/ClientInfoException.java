/*
 * Checked, message-only exception thrown when the interface's MAC address cannot be read.
 */
package com.quaronia.secureconnector.auth;

public class ClientInfoException extends Exception {
    private static final long serialVersionUID = 51467061926537937L;
    
    public ClientInfoException(String msg) {
        super(msg);
    }
}
