package com.pridador.jsonrpclibrary;

/**
 * Thrown for an "error" member in a reply, and for transport or parse failures; the message is the
 * server's error text where there is one.
 */
public class JSONRPCException extends Exception {

    public JSONRPCException(String message) {
        super(message);
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
