/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common;

/**
 * Life cycle of a client.
 */
public enum ServiceState {
    CREATE_JUST, RUNNING, SHUTDOWN_ALREADY, START_FAILED
}
