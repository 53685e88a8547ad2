/*
 * An IllegalArgumentException subtype, so callers may catch either type, with optional message.
 */
package com.lanronia.tv.qr;

public class DataTooLongException extends IllegalArgumentException {
    public DataTooLongException() {
    }

    public DataTooLongException(String message) {
        super(message);
    }
}
