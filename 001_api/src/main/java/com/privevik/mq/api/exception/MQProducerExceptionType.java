/*
 * Classification that MQProducerException assigns from its code: failure or uncertain.
 */
package com.privevik.mq.api.exception;

public enum MQProducerExceptionType {
    FAIL,
    UNCERTAIN
}
