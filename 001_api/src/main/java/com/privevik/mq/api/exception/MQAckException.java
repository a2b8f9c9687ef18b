/*
 * Ack failure exception that classifies its error code when constructed. setMQExceptionType marks
 * codes 300 and 301 as UNCERTAIN and every other code as FAIL, while needAsyncAck returns false
 * only for codes 511 and 512. needAsyncAck reads getErrorCode() rather than exceptionType, so the
 * two answers are independent.
 */
package com.privevik.mq.api.exception;

public class MQAckException extends MQException {

    private static final long serialVersionUID = 4551186154733371115L;

    private MQExceptionType exceptionType;

    public MQAckException(int errorCode, String expDesc) {
        this(errorCode, expDesc, null);
    }

    public MQAckException(int errorCode, String expDesc, Throwable cause) {
        super(errorCode, expDesc, cause);
        // Runs after super, so the type follows the code passed in; setExceptionType can overwrite
        // it later.
        setMQExceptionType(errorCode);
    }

    public void setMQExceptionType(int errorCode) {
        switch (errorCode) {
            // unknown, consumer need ack again
            case MQExceptionCode.ACK_UNCERTAIN_REMOTING_ERROR:
            case MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT:
                exceptionType = MQExceptionType.UNCERTAIN;
                break;
            // other, consumer no need ack again
            default:
                exceptionType = MQExceptionType.FAIL;
                break;
        }
    }

    public MQExceptionType getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(MQExceptionType exceptionType) {
        this.exceptionType = exceptionType;
    }

    public boolean needAsyncAck() {
        switch (this.getErrorCode()) {
            // message already acked or not consuming: no async ack is necessary
            case MQExceptionCode.MESSAGE_ALREADY_ACKED:
            case MQExceptionCode.MESSAGE_IS_NOT_CONSUMING:
                return false;
            // Example: code 300 is UNCERTAIN and still needs an async ack, while 511 is FAIL and
            // needs none.
            default:
                return true;
        }
    }
}
