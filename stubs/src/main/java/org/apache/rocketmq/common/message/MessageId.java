/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.message;

import java.net.SocketAddress;

/**
 * An offset msgId taken apart: the store host and the commit log offset.
 */
public class MessageId {
    private final SocketAddress address;
    private final long offset;

    public MessageId(SocketAddress address, long offset) {
        this.address = address;
        this.offset = offset;
    }

    public SocketAddress getAddress() {
        return address;
    }

    public long getOffset() {
        return offset;
    }
}
