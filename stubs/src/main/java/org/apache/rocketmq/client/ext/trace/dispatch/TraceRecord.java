/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.trace.dispatch;

/**
 * One trace line: the traced message's ids (used as the trace message's keys) and its text.
 */
public class TraceRecord {
    private final String msgIds;
    private final String text;

    public TraceRecord(String msgIds, String text) {
        this.msgIds = msgIds;
        this.text = text;
    }

    public String getMsgIds() {
        return msgIds;
    }

    public String getText() {
        return text;
    }
}
