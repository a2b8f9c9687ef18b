/*
 * Stand-in server (see stubs/ in the README): the consume state that the broker keeps for light
 * consumers, which pull without offsets and ack every message.
 */
package org.apache.rocketmq.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.impl.consumer.FirstConsumeComputer;
import org.apache.rocketmq.client.impl.consumer.PullResultExt;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;

/**
 * Per (group, queue) each message is TO_CONSUME, CONSUMING (handed out by a light pull) or CONSUMED
 * (acked as consumed). A message acked for retry is TO_CONSUME again once its retry interval is
 * over, and counts its retry times. An ordered pull hands out a queue's next batch only when the
 * previous one is acked. Every method locks the broker.
 */
public class StandinLightStates {
    public static final String TO_CONSUME = "TO_CONSUME";
    public static final String CONSUMING = "CONSUMING";
    public static final String CONSUMED = "CONSUMED";
    public static final int ORDER_MESSAGE_NOT_ACK = 510;
    public static final int MESSAGE_ALREADY_ACKED = 511;
    public static final int MESSAGE_IS_NOT_CONSUMING = 512;
    public static final int MESSAGE_ID_INVALID = 514;
    /** The default backoff of a retried message: this per retry so far, at most three times this. */
    public static final long RETRY_STEP_MILLIS = 1000;

    private static final class State {
        String status = TO_CONSUME;
        int retryTimes;
        long dueAt;
    }

    private static final class LightQueue {
        /** Every message below this offset is CONSUMED. */
        long low;
        final Map<Long, State> states = new HashMap<Long, State>();
    }

    private final StandinBroker broker;
    /** "group@topic@queueId" -> the group's states on that queue. */
    private final Map<String, LightQueue> queues = new HashMap<String, LightQueue>();

    StandinLightStates(StandinBroker broker) {
        this.broker = broker;
    }

    /**
     * Hands out up to maxNums due TO_CONSUME messages of the queue that match the subscription and
     * marks them CONSUMING; their retry times so far are returned by queue offset. An ordered pull
     * takes only the messages in a row from the first one not consumed, and fails with 510 while
     * that one is still CONSUMING. A group starts on a queue it has not pulled before where
     * consumeFromWhere says, as FirstConsumeComputer computes it.
     */
    public PullResultExt pull(String group, String topic, int queueId, SubscriptionData subscription, int maxNums,
            boolean isOrder, ConsumeFromWhere consumeFromWhere) throws MQBrokerException {
        synchronized (broker) {
            long max = broker.maxOffset(topic, queueId);
            LightQueue lq = queue(group, topic, queueId,
                    FirstConsumeComputer.computeFromWhere(topic, consumeFromWhere, max));
            List<MessageExt> found = new ArrayList<MessageExt>();
            Map<Long, Integer> retryTimes = new HashMap<Long, Integer>();
            long now = System.currentTimeMillis();
            for (long offset = lq.low; offset < max && found.size() < maxNums; offset++) {
                State state = lq.states.get(offset);
                String status = state == null ? TO_CONSUME : state.status;
                if (CONSUMED.equals(status)) {
                    if (offset == lq.low) {
                        lq.low++;
                    }
                    continue;
                }
                MessageExt msg = broker.storedMessage(topic, queueId, offset);
                if (!subscription.matches(msg.getTags())) {
                    continue;
                }
                if (CONSUMING.equals(status) || (state != null && state.dueAt > now)) {
                    if (!isOrder) {
                        continue;
                    }
                    if (CONSUMING.equals(status) && found.isEmpty()) {
                        throw new MQBrokerException(ORDER_MESSAGE_NOT_ACK, "the previous messages of " + topic
                                + "@" + queueId + " are not acked yet, offset " + offset);
                    }
                    break;
                }
                if (state == null) {
                    state = new State();
                    lq.states.put(offset, state);
                }
                state.status = CONSUMING;
                if (state.retryTimes > 0) {
                    retryTimes.put(offset, state.retryTimes);
                }
                found.add(msg.copy());
            }
            return new PullResultExt(found.isEmpty() ? PullStatus.NO_NEW_MSG : PullStatus.FOUND, max, 0, max,
                    found.isEmpty() ? null : found, retryTimes);
        }
    }

    /**
     * Acks the message at a commit log offset for the group: consumed, or back to TO_CONSUME after
     * retryIntervalMs (below 0: the default backoff). 511 when it is already consumed, 512 when it
     * is not CONSUMING, 514 when there is no such message.
     */
    public void ack(String group, long commitLogOffset, boolean consumed, long retryIntervalMs)
            throws MQBrokerException {
        synchronized (broker) {
            MessageExt msg = broker.viewMessage(commitLogOffset);
            if (msg == null || msg.getQueueOffset() < 0) {
                throw new MQBrokerException(MESSAGE_ID_INVALID, "no message at commit log offset " + commitLogOffset);
            }
            State state = state(group, msg.getTopic(), msg.getQueueId(), msg.getQueueOffset());
            if (state != null && CONSUMED.equals(state.status)) {
                throw new MQBrokerException(MESSAGE_ALREADY_ACKED, "message already acked: " + msg.getMsgId());
            }
            if (state == null || !CONSUMING.equals(state.status)) {
                throw new MQBrokerException(MESSAGE_IS_NOT_CONSUMING, "message is not consuming: " + msg.getMsgId());
            }
            if (consumed) {
                state.status = CONSUMED;
            } else {
                state.status = TO_CONSUME;
                state.retryTimes++;
                state.dueAt = System.currentTimeMillis()
                        + (retryIntervalMs >= 0 ? retryIntervalMs : Math.min(state.retryTimes, 3) * RETRY_STEP_MILLIS);
            }
        }
    }

    /**
     * The group's light state of a message, or null when the group has none for it.
     */
    public String status(String group, String topic, int queueId, long queueOffset) {
        synchronized (broker) {
            State state = state(group, topic, queueId, queueOffset);
            return state == null ? null : state.status;
        }
    }

    private State state(String group, String topic, int queueId, long queueOffset) {
        LightQueue lq = queues.get(group + "@" + topic + "@" + queueId);
        return lq == null ? null : lq.states.get(queueOffset);
    }

    private LightQueue queue(String group, String topic, int queueId, long start) {
        String key = group + "@" + topic + "@" + queueId;
        LightQueue lq = queues.get(key);
        if (lq == null) {
            lq = new LightQueue();
            lq.low = start;
            queues.put(key, lq);
        }
        return lq;
    }
}
