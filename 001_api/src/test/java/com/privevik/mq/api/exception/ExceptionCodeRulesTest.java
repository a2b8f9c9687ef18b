/*
 * Pins how the code given to the producer and ack exceptions decides their type and whether an
 * async ack is needed, listing which codes give UNCERTAIN, which give FAIL and which ask for a
 * retried ack.
 */
package com.privevik.mq.api.exception;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExceptionCodeRulesTest {

    @Test
    public void producerExceptionIsUncertainOnlyForFlushSlaveRemotingAndTimeoutCodes() {
        int[] uncertain = {MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT,
                MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE,
                MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT,
                MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR,
                MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT};
        // All five uncertain producer codes map to UNCERTAIN; the request remoting error below
        // maps to FAIL.
        for (int code : uncertain) {
            assertEquals(MQProducerExceptionType.UNCERTAIN, new MQProducerException(code, "x").getExceptionType());
        }
        MQProducerException failed = new MQProducerException(MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR,
                "request failed", null, "id", "tx");
        assertEquals(MQProducerExceptionType.FAIL, failed.getExceptionType());
        // The five-argument constructor keeps the code, whose value is 202, and the message text
        // as given.
        assertEquals(202, failed.getErrorCode());
        assertEquals("request failed", failed.getMessage());
    }

    @Test
    public void ackExceptionTypeAndAsyncRetryFollowTheCode() {
        assertEquals(MQExceptionType.UNCERTAIN,
                new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, "t").getExceptionType());
        assertEquals(MQExceptionType.UNCERTAIN,
                new MQAckException(MQExceptionCode.ACK_UNCERTAIN_REMOTING_ERROR, "r").getExceptionType());
        MQAckException notConsuming = new MQAckException(MQExceptionCode.MESSAGE_IS_NOT_CONSUMING, "n");
        assertEquals(MQExceptionType.FAIL, notConsuming.getExceptionType());
        // needAsyncAck is false for a message not being consumed or already acked, and true for an
        // ack timeout or a plain remoting error.
        assertFalse(notConsuming.needAsyncAck());
        assertFalse(new MQAckException(MQExceptionCode.MESSAGE_ALREADY_ACKED, "a").needAsyncAck());
        assertTrue(new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, "t").needAsyncAck());
        assertTrue(new MQAckException(MQExceptionCode.REMOTING_ERROR, "e").needAsyncAck());
    }
}
