/*
 * Checked exception that carries a numeric error code next to its description. The description is
 * also passed up as the standard exception message, so getMessage() and getExpDesc() give the same
 * text.
 */
package com.privevik.mq.api.exception;

/**
 * 消息组件异常，携带错误码与错误描述
 */
public class MQException extends Exception {

    private static final long serialVersionUID = -2416946235498254542L;

    private final int errorCode;
    private final String expDesc;

    public MQException(int errorCode, String expDesc) {
        this(errorCode, expDesc, null);
    }

    /**
     * The cause may be null, as the two-argument constructor passes.
     */
    public MQException(int errorCode, String expDesc, Throwable cause) {
        super(expDesc, cause);
        this.errorCode = errorCode;
        this.expDesc = expDesc;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getExpDesc() {
        return expDesc;
    }

    @Override
    public String toString() {
        // Leaves out the cause and the stack, so log the exception itself to see them.
        return "MQException [errorCode=" + errorCode + ", expDesc=" + expDesc + "]";
    }
}
