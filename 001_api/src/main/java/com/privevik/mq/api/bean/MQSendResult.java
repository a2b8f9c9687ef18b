/*
 * Plain result of a send: message id, optional transaction id, producer-generated unique id, send
 * status, target queue and queue offset. One constructor records id, queue and offset, another
 * records id and transaction id; fields not passed stay null and queueOffset stays 0. No
 * constructor sets sendStatus or uniqMsgId, so they stay null until their setters are called.
 */
package com.privevik.mq.api.bean;

/**
 * 消息发送结果
 */
public class MQSendResult {

    private String transactionID;
    private String messageID;
    /**
     * 生产者生成的消息唯一ID
     */
    private String uniqMsgId;
    private MQSendStatus sendStatus;
    private MQMessageQueue messageQueue;
    /**
     * Stays 0 when built with the id-and-transaction constructor or the no-arg one.
     */
    private long queueOffset;

    public MQSendResult() {
    }

    public MQSendResult(String messageID, MQMessageQueue messageQueue, long queueOffset) {
        this.messageID = messageID;
        this.messageQueue = messageQueue;
        this.queueOffset = queueOffset;
    }

    public MQSendResult(String messageID, String transactionID) {
        this.messageID = messageID;
        this.transactionID = transactionID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getUniqMsgId() {
        return uniqMsgId;
    }

    public void setUniqMsgId(String uniqMsgId) {
        this.uniqMsgId = uniqMsgId;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public MQSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MQSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public MQMessageQueue getMessageQueue() {
        return messageQueue;
    }

    public void setMessageQueue(MQMessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    public long getQueueOffset() {
        return queueOffset;
    }

    public void setQueueOffset(long queueOffset) {
        this.queueOffset = queueOffset;
    }

    @Override
    public String toString() {
        // uniqMsgId and transactionID are left out of this text, so two results that differ only
        // in them print the same.
        return "SendResult [sendStatus=" + sendStatus + ", msgId=" + messageID
                + ", messageQueue=" + messageQueue + ", queueOffset=" + queueOffset + "]";
    }
}
