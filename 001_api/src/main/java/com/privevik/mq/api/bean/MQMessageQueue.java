/*
 * Names one message queue by topic, broker name and queue id. It is serializable and fits as a map
 * or set key, since equals and hashCode both cover exactly these three fields.
 */
package com.privevik.mq.api.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * 消息队列，按主题、broker名称与队列号区分
 */
public class MQMessageQueue implements Serializable {

    private static final long serialVersionUID = 3104913566297146127L;

    private String topic;
    private String brokerName;
    private int queueId;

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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MQMessageQueue)) {
            return false;
        }
        MQMessageQueue other = (MQMessageQueue) o;
        // Objects.equals lets a null topic or broker name match another null, so half-filled
        // queues still compare without throwing.
        return queueId == other.queueId && Objects.equals(topic, other.topic)
                && Objects.equals(brokerName, other.brokerName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal queues always hash alike.
        return Objects.hash(topic, brokerName, queueId);
    }

    @Override
    public String toString() {
        return "MQMessageQueue [topic=" + topic + ", brokerName=" + brokerName + ", queueId=" + queueId + "]";
    }
}
