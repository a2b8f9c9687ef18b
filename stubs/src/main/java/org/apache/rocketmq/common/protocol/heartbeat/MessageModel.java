/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.protocol.heartbeat;

/**
 * CLUSTERING splits a topic's queues over the group's clients; BROADCASTING gives each client all.
 */
public enum MessageModel {
    BROADCASTING, CLUSTERING
}
