/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.message;

import java.io.Serializable;
import java.util.Objects;

/**
 * One queue of a topic on one broker; equal and ordered by topic, broker name and queue id.
 */
public class MessageQueue implements Comparable<MessageQueue>, Serializable {
    private static final long serialVersionUID = 6191200464116433425L;
    private String topic;
    private String brokerName;
    private int queueId;

    public MessageQueue() {
    }

    public MessageQueue(String topic, String brokerName, int queueId) {
        this.topic = topic;
        this.brokerName = brokerName;
        this.queueId = queueId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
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

    @Override
    public int hashCode() {
        return Objects.hash(topic, brokerName, queueId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Using instanceof lets a subclass instance compare equal here, while Apache RocketMQ
        // requires the same class.
        if (!(obj instanceof MessageQueue)) {
            return false;
        }
        MessageQueue other = (MessageQueue) obj;
        return queueId == other.queueId && Objects.equals(topic, other.topic)
                && Objects.equals(brokerName, other.brokerName);
    }

    @Override
    public String toString() {
        return "MessageQueue [topic=" + topic + ", brokerName=" + brokerName + ", queueId=" + queueId + "]";
    }

    @Override
    public int compareTo(MessageQueue o) {
        // A null topic or broker name compares here as the string "null", while Apache RocketMQ's
        // MessageQueue throws NullPointerException for it.
        int result = String.valueOf(topic).compareTo(String.valueOf(o.topic));
        if (result != 0) {
            return result;
        }
        result = String.valueOf(brokerName).compareTo(String.valueOf(o.brokerName));
        if (result != 0) {
            return result;
        }
        return queueId - o.queueId;
    }
}
