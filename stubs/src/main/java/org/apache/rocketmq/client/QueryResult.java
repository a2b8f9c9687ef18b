/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client;

import java.util.List;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * Messages found by a key query.
 */
public class QueryResult {
    private final long indexLastUpdateTimestamp;
    private final List<MessageExt> messageList;

    public QueryResult(long indexLastUpdateTimestamp, List<MessageExt> messageList) {
        this.indexLastUpdateTimestamp = indexLastUpdateTimestamp;
        this.messageList = messageList;
    }

    public long getIndexLastUpdateTimestamp() {
        return indexLastUpdateTimestamp;
    }

    public List<MessageExt> getMessageList() {
        return messageList;
    }
}
