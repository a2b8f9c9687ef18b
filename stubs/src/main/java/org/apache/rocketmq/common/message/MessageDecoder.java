/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Builds and reads offset msgIds: 32 hex digits, the store host's IPv4 address and port, then the
 * commit log offset.
 */
public class MessageDecoder {

    public static String createMessageId(SocketAddress storeHost, long commitLogOffset) {
        InetSocketAddress address = (InetSocketAddress) storeHost;
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put(address.getAddress().getAddress());
        buffer.putInt(address.getPort());
        buffer.putLong(commitLogOffset);
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer.array()) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static MessageId decodeMessageId(String msgId) throws UnknownHostException {
        if (msgId == null || msgId.length() != 32) {
            throw new UnknownHostException("not an offset msgId: " + msgId);
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(msgId.substring(2 * i, 2 * i + 2), 16);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        byte[] ip = new byte[4];
        buffer.get(ip);
        int port = buffer.getInt();
        long offset = buffer.getLong();
        return new MessageId(new InetSocketAddress(InetAddress.getByAddress(ip), port), offset);
    }
}
