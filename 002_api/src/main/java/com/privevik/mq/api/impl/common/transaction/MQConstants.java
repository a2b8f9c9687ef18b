/*
 * Shared constant values for the MQ client: the transaction id key, consume-timeout bounds,
 * default group and instance names, size and queue thresholds, ack timing and thread-pool sizes;
 * the class holds only static final fields and no behaviour.
 */
package com.privevik.mq.api.impl.common.transaction;

import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;

public class MQConstants {
    public final static String TRANSACTION_ID = "__transactionId__";
    //生命周期最小为1s，最大为30s
    public final static int CONSUME_MESSAGE_MIN_TIMEOUT_MS = 1000;
    /**
     * 1000 * 30 = 30000 ms, the upper bound stated in the comment above.
     */
    public final static int CONSUME_MESSAGE_MAX_TIMEOUT_MS = 1000 * 30;

    public final static int PULL_MESSAGE_MAX_NUM = 32;

    // for admin
    public final static String MQADMIN_DEFAULT_GROUP_NAME_PREFIX = "defaultAdminGroupName";
    public final static String MQADMIN_DEFAULT_INSTANCE_NAME = "mqInstanceName";

    public final static String MQCONSUMER_DEFAULT_GROUP_NAME = "defaultConsumerGroupName";

    public final static String MQPRODUCER_DEFAULT_GROUP_NAME = "defaultProducerGroupName";
    public final static String MQPRODUCER_DEFAULT_INSTANCE_NAME = "instanceName";

    /**
     * 131072 bytes is 128 KiB.
     */
    public final static int MQ_DEFAULT_MAX_MESSAGE_SIZE = 131072;

    public final static long MQ_DEFAULT_CONSUME_TIMEOUT_MS = -1;
    public final static MQMessageTimeoutStrategy MQ_DEFAULT_CONSUME_TIMEOUT_STRATEGY = MQMessageTimeoutStrategy.ALARM_AND_RETRY;

    /**
     * Used as the offer wait in AsyncAckMessageService and as the ack timeout argument in both
     * consume timer tasks.
     */
    public final static long MQCONSUMER_ACK_MESSAGE_TIMEOUT = 5000; // 5 秒等待对消息应答

    public final static int MQPUSHCONSUMER_PULL_THRESHOLD_FOR_QUEUE = 1000;
    /**
     * The 200L literal keeps the product in long arithmetic: 200 * 1024 * 1024 = 209715200 bytes
     * (200 MiB).
     */
    public final static long cacheMsgTotalSizeThresholdForBroker = 200L * 1024 * 1024;

    public final static long MQ_ACK_DEFAULT_RETRY_INTERVAL = -1;

    public final static long MQPRODUCER_STATS_PERIOD = 10; // producer、consumer stats period
    public final static long MQPRODUCER_REPORT_PERIOD = 10; // producer、consumer report period

    public final static int MQ_CLIENT_CALLBACK_EXECUTOR_THREADS = 4;
    public final static int MQ_CLIENT_WORKER_THREADS = 4;

    /**
     * The smaller of the processor count and 4, computed once at class load: 2 CPUs gives 2, 8
     * CPUs gives 4.
     */
    public final static int MQ_ABMSG_PROC_NET_CALLBACK_EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors() > 4 ? 4 : Runtime.getRuntime().availableProcessors();
    public final static int MQ_ABMSG_PROC_NET_WORKER_THREADS = 4;

    // for admin
    public final static int MQ_ADMIN_NET_CALLBACK_EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors() > 4 ? 4 : Runtime.getRuntime().availableProcessors();
    public final static int MQ_ADMIN_NET_WORKER_THREADS = 4;
}
