/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.message;

import java.net.SocketAddress;
import java.util.HashMap;

/**
 * A stored message with its place in the store. msgId is the offset msgId (store host + commit log
 * offset), the form that viewMessage and acks by id take.
 */
public class MessageExt extends Message {
    private static final long serialVersionUID = 5720810158625748049L;

    private String brokerName;
    private int queueId;
    private int storeSize;
    private long queueOffset;
    private int sysFlag;
    private long bornTimestamp;
    private SocketAddress bornHost;
    private long storeTimestamp;
    private SocketAddress storeHost;
    private String msgId;
    private long commitLogOffset;
    private int bodyCRC;
    private int reconsumeTimes;
    private long preparedTransactionOffset;

    /**
     * A copy with its own property map, so that a copy handed to a client cannot change the store.
     */
    public MessageExt copy() {
        MessageExt m = new MessageExt();
        m.setTopic(getTopic());
        m.setFlag(getFlag());
        m.setBody(getBody());
        if (getProperties() != null) {
            m.setProperties(new HashMap<String, String>(getProperties()));
        }
        m.brokerName = brokerName;
        m.queueId = queueId;
        m.storeSize = storeSize;
        m.queueOffset = queueOffset;
        m.sysFlag = sysFlag;
        m.bornTimestamp = bornTimestamp;
        m.bornHost = bornHost;
        m.storeTimestamp = storeTimestamp;
        m.storeHost = storeHost;
        m.msgId = msgId;
        m.commitLogOffset = commitLogOffset;
        m.bodyCRC = bodyCRC;
        m.reconsumeTimes = reconsumeTimes;
        m.preparedTransactionOffset = preparedTransactionOffset;
        return m;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public int getStoreSize() {
        return storeSize;
    }

    public void setStoreSize(int storeSize) {
        this.storeSize = storeSize;
    }

    public long getQueueOffset() {
        return queueOffset;
    }

    public void setQueueOffset(long queueOffset) {
        this.queueOffset = queueOffset;
    }

    public int getSysFlag() {
        return sysFlag;
    }

    public void setSysFlag(int sysFlag) {
        this.sysFlag = sysFlag;
    }

    public long getBornTimestamp() {
        return bornTimestamp;
    }

    public void setBornTimestamp(long bornTimestamp) {
        this.bornTimestamp = bornTimestamp;
    }

    public SocketAddress getBornHost() {
        return bornHost;
    }

    public void setBornHost(SocketAddress bornHost) {
        this.bornHost = bornHost;
    }

    public long getStoreTimestamp() {
        return storeTimestamp;
    }

    public void setStoreTimestamp(long storeTimestamp) {
        this.storeTimestamp = storeTimestamp;
    }

    public SocketAddress getStoreHost() {
        return storeHost;
    }

    public void setStoreHost(SocketAddress storeHost) {
        this.storeHost = storeHost;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getCommitLogOffset() {
        return commitLogOffset;
    }

    public void setCommitLogOffset(long commitLogOffset) {
        this.commitLogOffset = commitLogOffset;
    }

    public int getBodyCRC() {
        return bodyCRC;
    }

    public void setBodyCRC(int bodyCRC) {
        this.bodyCRC = bodyCRC;
    }

    public int getReconsumeTimes() {
        return reconsumeTimes;
    }

    public void setReconsumeTimes(int reconsumeTimes) {
        this.reconsumeTimes = reconsumeTimes;
    }

    public long getPreparedTransactionOffset() {
        return preparedTransactionOffset;
    }

    public void setPreparedTransactionOffset(long preparedTransactionOffset) {
        this.preparedTransactionOffset = preparedTransactionOffset;
    }

    @Override
    public String toString() {
        // This stub's string lists only the broker name, queue id and offset, msgId, commit log
        // offset and reconsume count; RocketMQ's MessageExt also prints the store size, sys flag,
        // born and store timestamps and hosts, body CRC and prepared transaction offset.
        return "MessageExt [brokerName=" + brokerName + ", queueId=" + queueId + ", queueOffset=" + queueOffset
                + ", msgId=" + msgId + ", commitLogOffset=" + commitLogOffset + ", reconsumeTimes=" + reconsumeTimes
                + ", " + super.toString() + "]";
    }
}
