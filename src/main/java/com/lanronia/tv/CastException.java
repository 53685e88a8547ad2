/*
 * A refused or failed cast. The message is the text shown to the user (on the phone page and the
 * TV); the code is a short machine word (e.g. "private_target", "invalid_url") that the cast
 * server sends back to the phone beside it.
 */
package com.lanronia.tv;

/** 投屏解析失败：message 给用户看，code 回传给手机。 */
public final class CastException extends Exception {
    public final String code;

    public CastException(String code, String message) {
        super(message);
        this.code = code;
    }

    public CastException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
