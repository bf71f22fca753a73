/*
 * Checked exception that carries an integer code beside its message and optional cause, read back
 * through getCode.
 */
package com.rd.video.recorder;

/**
 * 录制状态异常
 */
public class RecorderStateException extends Exception {

    private final int code;

    public RecorderStateException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RecorderStateException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
