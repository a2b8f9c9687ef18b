/*
 * Integer error codes grouped as server, client, remoting, admin, producer and ack errors. The
 * values are not contiguous and the groups interleave: producer codes 10 to 12 sit beside server
 * codes 2 and 13 to 22, and SYSTEM_ERROR is 1 under the remoting heading. MQProducerException
 * treats 10, 11, 12, 200 and 201 as uncertain, and MQAckException treats 300 and 301 as uncertain.
 */
package com.privevik.mq.api.exception;

public class MQExceptionCode {
    /**
     * These are compile-time constants, so switch statements can use them as case labels, as both
     * exception classes do.
     */
    public static final int SERVICE_BUSY = 2;
    public static final int SERVICE_NOT_AVAILABLE = 14;
    public static final int REQUEST_CODE_NOT_SUPPORTED = 3;
    public static final int VERSION_NOT_SUPPORTED = 15;
    public static final int MESSAGE_ILLEGAL = 13;
    public static final int NO_PERMISSION = 16;
    public static final int TOPIC_NOT_EXIST = 17;
    public static final int QUERY_NOT_FOUND = 22;

    // client exceptions
    public static final int INIT_FAIL = 101;
    public static final int INVALID_ARGUMENT = 102;
    public static final int AUTHENTICATION_FAIL = 103;
    public static final int INTERRUPTED = 104;
    public static final int FAIL_TO_COMPUTE_PULL_FROM_WHERE = 110;
    public static final int FAIL_TO_FETCH_MESSAGE_QUEUE = 111;
    public static final int FAIL_TO_FETCH_BROKER_QUEUE = 112;
    public static final int OVER_MAX_NUM_NOT_ACK = 113;
    public static final int OVER_MAX_SPAN_NOT_ACK = 114;
    public static final int PULL_TIMEOUT = 115;

    public static final int BATCH_ACK_ORDER_MSG_NOT_ALLOWED = 120;
    public static final int MESSAGE_QUEUE_NOT_IN_PROCESSING = 121;
    public static final int MESSAGE_QUEUE_IS_DROPPED = 122;
    /**
     * The _V1 codes 123 to 125 are separate values from the similarly named remoting codes 511 to
     * 513; needAsyncAck checks only 511 and 512.
     */
    public static final int MESSAGE_ALREADY_ACKED_V1 = 123;
    public static final int MESSAGE_IS_NOT_CONSUMING_V1 = 124;
    public static final int SKIP_ACK_NOT_ALLOWED_FOR_ORDER_MESSAGE_V1 = 125;
    public static final int SEND_MESSAGE_BACK_NOT_IN_V2 = 126;
    public static final int FETCH_CONSUME_OFFSET_NOT_IN_V2 = 127;
    public static final int UPDATE_CONSUME_OFFSET_NOT_IN_V2 = 128;

    // remoting errors
    public static final int SYSTEM_ERROR = 1;
    /**
     * Code 500 is in neither exception's uncertain list, so both classify it as FAIL.
     */
    public static final int REMOTING_ERROR = 500;
    public static final int ORDER_MESSAGE_NOT_ACK = 510;
    public static final int MESSAGE_ALREADY_ACKED = 511;
    public static final int MESSAGE_IS_NOT_CONSUMING = 512;
    public static final int SKIP_ACK_NOT_ALLOWED_FOR_ORDER_MESSAGE = 513;
    public static final int MASSAGE_ID_INVALID = 514;
    public static final int BROKER_IS_SLAVE = 515;
    public static final int TOO_MUCH_MESSAGE_NOT_ACK = 516;
    public static final int CONSUMER_ONLINE_CANNOT_DEL_CONSUME_REL = 517;
    public static final int CONSUME_GROUP_MECHANISM_ERROR = 518;
    public static final int CONSUME_GROUP_MECHANISM_NOT_EXIST = 519;

    public static final int CONSUMER_OFFSET_RESETING = 520;

    // for admin
    public static final int CAN_NOT_DELETE_TOPIC_IN_USE = 600;
    public static final int CAN_NOT_DELETE_SUBSCRIPTION_GROUP_IN_USE = 601;
    public static final int UPGRADE_AND_STOP_SERVICE = 622;

    // producer exceptions
    public static final int PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT = 10;
    public static final int PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE = 11;
    public static final int PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT = 12;
    /**
     * 202 is the one producer code that MQProducerException classifies as FAIL rather than
     * UNCERTAIN.
     */
    public static final int PRODUCER_SEND_REQUEST_REMOTING_ERROR = 202;
    public static final int PRODUCER_UNCERTAIN_REMOTING_ERROR = 201;
    public static final int PRODUCER_UNCERTAIN_SEND_TIMEOUT = 200;

    // ack exceptions
    public static final int ACK_UNCERTAIN_REMOTING_ERROR = 300;
    /**
     * Only these two codes make MQAckException report UNCERTAIN.
     */
    public static final int ACK_UNCERTAIN_ACK_TIMEOUT = 301;
}
