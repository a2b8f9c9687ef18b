/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.exception;

/**
 * A client-side failure with a response code.
 */
public class MQClientException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int responseCode;
    private final String errorMessage;

    public MQClientException(String errorMessage, Throwable cause) {
        this(-1, errorMessage, cause);
    }

    public MQClientException(int responseCode, String errorMessage) {
        this(responseCode, errorMessage, null);
    }

    public MQClientException(int responseCode, String errorMessage, Throwable cause) {
        super("CODE: " + responseCode + "  DESC: " + errorMessage, cause);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
