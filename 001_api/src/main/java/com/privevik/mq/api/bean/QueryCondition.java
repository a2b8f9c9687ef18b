/*
 * Holds the criteria of a message query: either a message ID, or a topic with a key, a time window
 * and a cap on results, plus an optional request for the consume status under a group. It is a
 * mutable bean with no validation, and which fields count is left to the caller.
 */
package com.privevik.mq.api.bean;

/**
 * 消息查询条件：按消息ID，或按主题、key与时间范围查询
 */
public class QueryCondition {

    private String messageId;
    private String topic;
    private String key;
    /**
     * Cap on the number of messages returned; it stays 0 when never set.
     */
    private int maxNum;
    /**
     * Start of the time window; it is not checked against endTime here.
     */
    private long beginTime;
    private long endTime;
    /**
     * 是否查询消息在消费组groupName下的消费状态
     */
    private boolean needQueryStatus;
    private String groupName;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isNeedQueryStatus() {
        return needQueryStatus;
    }

    public void setNeedQueryStatus(boolean needQueryStatus) {
        this.needQueryStatus = needQueryStatus;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
