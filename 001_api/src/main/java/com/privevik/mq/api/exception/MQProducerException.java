/*
 * Send failure exception that carries an optional message id and transaction id and classifies its
 * error code. Every constructor reaches the five-argument one, which passes code, description and
 * cause to the superclass, stores the ids (null when not given), and then sets exceptionType.
 * Codes 10, 11, 12, 200 and 201 become UNCERTAIN; every other code, including 202, becomes FAIL.
 */
package com.privevik.mq.api.exception;

public class MQProducerException extends MQException {

    private static final long serialVersionUID = -6872066332273251194L;

    private String messageID;
    private String transactionID;
    private MQProducerExceptionType exceptionType;

    public MQProducerException(int errorCode, String expDesc) {
        this(errorCode, expDesc, null, null, null);
    }

    public MQProducerException(int errorCode, String expDesc, Throwable cause) {
        this(errorCode, expDesc, cause, null, null);
    }

    /**
     * In this form the ids follow the description, while in the five-argument form the cause comes
     * before them.
     */
    public MQProducerException(int errorCode, String expDesc, String messageID, String transactionID) {
        this(errorCode, expDesc, null, messageID, transactionID);
    }

    public MQProducerException(int errorCode, String expDesc, Throwable cause, String messageID, String transactionId) {
        super(errorCode, expDesc, cause);
        this.messageID = messageID;
        this.transactionID = transactionId;
        // The type is derived once, from the constructor argument; later calls to either setter
        // overwrite it.
        setMQProducerExceptionType(errorCode);
    }

    public void setMQProducerExceptionType(int errorCode) {
        switch (errorCode) {
            // server accepted the message, but flushing or replicating it did not finish
            case MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT:
            case MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE:
            case MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT:
            // there is some problem on client channel, including request and responses
            case MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR:
            // send message timeout
            case MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT:
                exceptionType = MQProducerExceptionType.UNCERTAIN;
                break;
            // other failures
            default:
                // For example, PRODUCER_SEND_REQUEST_REMOTING_ERROR (202) and MESSAGE_ILLEGAL (13)
                // land here.
                exceptionType = MQProducerExceptionType.FAIL;
                break;
        }
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public MQProducerExceptionType getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(MQProducerExceptionType exceptionType) {
        this.exceptionType = exceptionType;
    }
}
