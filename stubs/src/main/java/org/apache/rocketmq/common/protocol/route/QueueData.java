/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.protocol.route;

/**
 * A topic's queues on one broker.
 */
public class QueueData implements Comparable<QueueData> {
    private String brokerName;
    private int readQueueNums;
    private int writeQueueNums;
    private int perm;

    public QueueData(String brokerName, int readQueueNums, int writeQueueNums, int perm) {
        this.brokerName = brokerName;
        this.readQueueNums = readQueueNums;
        this.writeQueueNums = writeQueueNums;
        this.perm = perm;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public int getReadQueueNums() {
        return readQueueNums;
    }

    public int getWriteQueueNums() {
        return writeQueueNums;
    }

    public int getPerm() {
        return perm;
    }

    @Override
    public int compareTo(QueueData o) {
        return brokerName.compareTo(o.getBrokerName());
    }
}
