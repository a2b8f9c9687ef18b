/*
 * Classification that MQAckException assigns from its code: failure or uncertain.
 */
package com.privevik.mq.api.exception;

public enum MQExceptionType {
    FAIL,
    UNCERTAIN
}
