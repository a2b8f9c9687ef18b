/*
 * Holds the string keys for client configuration Properties: name server address, group names,
 * credentials, timeouts, size limits, thread counts and consumption settings. Each key is a plain
 * string constant, so configuration must use the constant's value, not its field name.
 */
package com.privevik.mq.api;

public class PropertyKeyConst {
    public static final String NamesrvAddr = "namesrvAddr";
    public static final String ProducerGroupName = "producerGroupName";
    public static final String ConsumerGroupName = "consumerGroupName";
    public static final String AdminGroupName = "adminGroupName";

    /**
     * Field names and key values differ here: NamesrvAuthID is the key authId and NamesrvAuthPwd
     * is authPwd.
     */
    public static final String NamesrvAuthID = "authId";
    public static final String NamesrvAuthPwd = "authPwd";

    public static final String InstanceName = "instanceName";
    public static final String SendMsgTimeout = "sendMsgTimeout";
    public static final String SendMaxRetryTimes = "sendMaxRetryTimes";

    public static final String CompressMsgBodyOverHowmuch = "compressMsgBodyOverHowmuch";
    public static final String MaxMessageSize = "maxMessageSize";

    public static final String ClientCallbackExecutorThreads = "clientCallbackExecutorThreads";
    public static final String ClientWorkerThreads = "clientWorkerThreads";

    public static final String ConsumeOrderly = "consumeOrderly";
    /**
     * This key and TimeoutStrategy carry a ctg.mq. prefix, while the other keys are bare names.
     */
    public static final String ConsumeTimeoutInSec = "ctg.mq.consumeTimeoutInSec";

    /**
     * The key drops the consumer prefix of the field name and is just pushThresholdForQueue.
     */
    public static final String ConsumerPushThresholdForQueue = "pushThresholdForQueue";
    public static final String CacheMsgTotalSizeThresholdForBroker = "cacheMsgTotalSizeThresholdForBroker";

    public static final String ConsumeFromWhere = "consumeFromWhere";

    public static final String ConsumeThreadMin = "consumeThreadMin";
    public static final String ConsumeThreadMax = "consumeThreadMax";

    public static final String ConsumeMessageBatchMaxSize = "consumeMessageBatchMaxSize";

    public static final String TimeoutStrategy = "ctg.mq.timeoutStrategy";
    public static final String ClusterConsume = "clusterConsume";

    public static final String AlarmImplClass = "alarmImplClass";
}
