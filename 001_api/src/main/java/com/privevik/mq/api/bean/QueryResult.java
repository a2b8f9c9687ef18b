/*
 * Holds the messages that match a query, together with the timestamp of the index's last update.
 */
package com.privevik.mq.api.bean;

import java.util.List;

/**
 *  查询消息时返回的查询结果
 *
 */
public class QueryResult {
    /**
     * 符合查询要求的消息列表
     */
    private List<MQMessageExt> messageList;

    /**
     * 索引上次更新的时间戳
     */
    private long indexLastUpdateTimestamp;

    public long getIndexLastUpdateTimestamp() {
        return indexLastUpdateTimestamp;
    }

    public void setIndexLastUpdateTimestamp(long indexLastUpdateTimestamp) {
        this.indexLastUpdateTimestamp = indexLastUpdateTimestamp;
    }

    /**
     * 设置查询结果
     *
     * @param messageList 符合查询要求的消息列表
     */
    public void setMessageList(List<MQMessageExt> messageList) {
        // Stores the list reference as given; getMessageList returns that same reference, or null
        // if it was never set.
        this.messageList = messageList;
    }

    public List<MQMessageExt> getMessageList() {
        return messageList;
    }
}
