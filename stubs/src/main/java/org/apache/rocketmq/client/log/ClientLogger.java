/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's logger; the fork hands out an slf4j logger.
 */
public class ClientLogger {
    private static final Logger LOG = LoggerFactory.getLogger("RocketmqClient");

    public static Logger getLog() {
        return LOG;
    }
}
