/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.api.impl;

/**
 * What a consume timer task is handed about the processing of its message; the light services
 * create one per task, and nothing reads it yet.
 */
public class ProcessResultContext {
}
