/*
 * Shared constants for the MQ client layer. They cover a message property key for transaction ids,
 * bounds on consume timeouts and pull batch size, and default group and instance names. They also
 * set size and flow-control thresholds, ack timing, reporting periods and thread-pool sizes. Every
 * value is static final and fixed when the class loads. The two pool sizes based on processor
 * count come from the core count seen at that moment.
 */
package com.privevik.mq.api.impl.common.transaction;

import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;

public class MQConstants {
    /**
     * Property key under which a transaction id is carried on a message.
     */
    public static final String TRANSACTION_ID = "__transactionId__";

    /**
     * 业务消息参数配置
     */
    public static final int CONSUME_MESSAGE_MIN_TIMEOUT_MS = 1000;
    /**
     * 30 * 1000 gives 30000 ms, so together with the minimum the consume timeout spans 1 s to 30
     * s.
     */
    public static final int CONSUME_MESSAGE_MAX_TIMEOUT_MS = 30 * 1000;
    /**
     * Upper bound on how many messages one pull request may return.
     */
    public static final int PULL_MESSAGE_MAX_NUM = 32;

    /**
     * 默认配置对象
     */
    public static final String MQADMIN_DEFAULT_GROUP_NAME_PREFIX = "defaultAdminGroupName";
    public static final String MQADMIN_DEFAULT_INSTANCE_NAME = "mqInstanceName";
    public static final String MQCONSUMER_DEFAULT_GROUP_NAME = "defaultConsumerGroupName";
    public static final String MQPRODUCER_DEFAULT_GROUP_NAME = "defaultProducerGroupName";
    public static final String MQPRODUCER_DEFAULT_INSTANCE_NAME = "instanceName";

    /**
     * 最大消息大小
     */
    public static final int MQ_DEFAULT_MAX_MESSAGE_SIZE = 128 * 1024; // 128K

    /**
     * 消息处理超时时间，调用消息处理方法的超时时间
     */
    public static final long MQ_DEFAULT_CONSUME_TIMEOUT_MS = -1;

    /**
     * 消息处理超时策略
     */
    public static final MQMessageTimeoutStrategy MQ_DEFAULT_CONSUME_TIMEOUT_STRATEGY = MQMessageTimeoutStrategy.ALARM_AND_RETRY;

    /**
     * 反馈消息处理结果时，允许阻塞的最大时长
     */
    public static final long MQCONSUMER_ACK_MESSAGE_TIMEOUT = 5000;

    /**
     * 下拉规则：队列里下拉消息的堆积阈值，超过堆积限则暂停下拉
     */
    public static final int MQPUSHCONSUMER_PULL_THRESHOLD_FOR_QUEUE = 1000;


    /**
     * The leading 200L makes the product a long: 200 * 1024 * 1024 = 209,715,200 bytes.
     */
    public static final long cacheMsgTotalSizeThresholdForBroker = 200L * 1024 * 1024; // 200M

    /**
     * 失败消息重试默认间隔
     */
    public static final long MQ_ACK_DEFAULT_RETRY_INTERVAL = -1;

    /**
     * 统计信息定时打印周期
     */
    public static final long MQPRODUCER_STATS_PERIOD = 10;

    /**
     * 定时上报周期
     */
    public static final long MQPRODUCER_REPORT_PERIOD = 10;


    public static final int MQ_CLIENT_CALLBACK_EXECUTOR_THREADS = 4;

    public static final int MQ_CLIENT_WORKER_THREADS = 4;

    /**
     * Takes the smaller of the available processor count and 4. For example, eight cores give 4
     * and two cores give 2.
     */
    public static final int MQ_ABMSG_PROC_NET_CALLBACK_EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors() > 4 ?
            4 : Runtime.getRuntime().availableProcessors();

    public static final int MQ_ABMSG_PROC_NET_WORKER_THREADS = 4;

    /**
     * Uses the same cap as the callback pool above: min(available processors, 4), read once at
     * class load.
     */
    public static final int MQ_ADMIN_NET_CALLBACK_EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors() > 4 ?
            4 : Runtime.getRuntime().availableProcessors();

    public static final int MQ_ADMIN_NET_WORKER_THREADS = 4;
}
