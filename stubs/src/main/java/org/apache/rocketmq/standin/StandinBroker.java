/*
 * Stand-in server (see stubs/ in the README): the message store of the one broker, "broker-a".
 */
package org.apache.rocketmq.standin;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.common.protocol.route.QueueData;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;

/**
 * Topics are created on first send with {@value #QUEUE_NUMS} queues. Each queue is an append-only
 * list of messages; every stored message also has a global commit log offset, and its msgId is the
 * offset msgId (store host + commit log offset). A message with a delay level is kept aside and
 * appended to its queue when it is due. Every method locks the broker; readers that wait for new
 * messages use {@link #awaitMessages(long)}.
 */
public class StandinBroker {
    public static final String BROKER_NAME = "broker-a";
    public static final String CLUSTER_NAME = "DefaultCluster";
    public static final int QUEUE_NUMS = 4;
    /** Delay of levels 1 to 18 in seconds. */
    private static final long[] DELAY_LEVEL_SECONDS =
            {1, 5, 10, 30, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 1200, 1800, 3600, 7200};

    private final String addr;
    private final InetSocketAddress storeHost;
    private final Map<String, List<List<MessageExt>>> topics = new LinkedHashMap<String, List<List<MessageExt>>>();
    private final TreeMap<Long, MessageExt> commitLog = new TreeMap<Long, MessageExt>();
    /** Messages not yet due, with the time each becomes visible. */
    private final Map<MessageExt, Long> scheduled = new LinkedHashMap<MessageExt, Long>();
    private long nextCommitLogOffset = 0;
    /** Committed consume offsets: group -> "topic@queueId" -> next offset to consume. */
    private final Map<String, Map<String, Long>> offsetTable = new HashMap<String, Map<String, Long>>();
    /** Consumer clients by group, with the time of their last heartbeat. */
    private final Map<String, Map<String, Long>> consumerTable = new HashMap<String, Map<String, Long>>();
    private final StandinTransactions transactions = new StandinTransactions(this);
    private final StandinLightStates lightStates = new StandinLightStates(this);

    StandinBroker(String addr) {
        this.addr = addr;
        String[] hostPort = addr.split(":");
        this.storeHost = new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
    }

    public String getAddr() {
        return addr;
    }

    public StandinLightStates getLightStates() {
        return lightStates;
    }

    public InetSocketAddress getStoreHost() {
        return storeHost;
    }

    public StandinTransactions getTransactions() {
        return transactions;
    }

    public static long delayMillis(int delayLevel) {
        int index = Math.min(Math.max(delayLevel, 1), DELAY_LEVEL_SECONDS.length) - 1;
        return DELAY_LEVEL_SECONDS[index] * 1000L;
    }

    public synchronized void createTopic(String topic) {
        if (!topics.containsKey(topic)) {
            List<List<MessageExt>> queues = new ArrayList<List<MessageExt>>();
            for (int i = 0; i < QUEUE_NUMS; i++) {
                queues.add(new ArrayList<MessageExt>());
            }
            topics.put(topic, queues);
        }
    }

    /**
     * The topic's route, or null when the topic does not exist.
     */
    public synchronized TopicRouteData route(String topic) {
        if (!topics.containsKey(topic)) {
            return null;
        }
        HashMap<Long, String> addrs = new HashMap<Long, String>();
        addrs.put(0L, addr);
        return new TopicRouteData(
                new ArrayList<QueueData>(Arrays.asList(new QueueData(BROKER_NAME, QUEUE_NUMS, QUEUE_NUMS,
                        PermName.PERM_READ | PermName.PERM_WRITE))),
                new ArrayList<BrokerData>(Arrays.asList(new BrokerData(CLUSTER_NAME, BROKER_NAME, addrs))));
    }

    /**
     * Stores a message for a queue of its topic (created if needed) and returns a copy of what was
     * stored. A message with a delay level is appended to its queue only when it is due; until then
     * its queueOffset is -1.
     * A half message (property TRAN_MSG) goes to the transactions instead.
     */
    public synchronized MessageExt putMessage(Message msg, int queueId, SocketAddress bornHost) {
        createTopic(msg.getTopic());
        if ("true".equals(msg.getProperty(MessageConst.PROPERTY_TRANSACTION_PREPARED))) {
            return transactions.prepare(msg, queueId, bornHost);
        }
        MessageExt stored = newStoredMessage(msg, queueId, bornHost);
        if (msg.getDelayTimeLevel() > 0) {
            stored.setQueueOffset(-1);
            scheduled.put(stored, System.currentTimeMillis() + delayMillis(msg.getDelayTimeLevel()));
        } else {
            appendToQueue(stored);
        }
        return stored.copy();
    }

    /**
     * Writes a message to the commit log only: it gets its commit log offset and offset msgId but
     * stays in no queue until {@link #appendToQueue(MessageExt)} puts it there.
     */
    public synchronized MessageExt newStoredMessage(Message msg, int queueId, SocketAddress bornHost) {
        MessageExt stored = new MessageExt();
        stored.setTopic(msg.getTopic());
        stored.setFlag(msg.getFlag());
        stored.setBody(msg.getBody());
        stored.setProperties(msg.getProperties() == null ? new HashMap<String, String>()
                : new HashMap<String, String>(msg.getProperties()));
        stored.setBrokerName(BROKER_NAME);
        stored.setQueueId(queueId);
        stored.setBornHost(bornHost);
        stored.setBornTimestamp(System.currentTimeMillis());
        stored.setStoreHost(storeHost);
        stored.setStoreTimestamp(System.currentTimeMillis());
        stored.setCommitLogOffset(nextCommitLogOffset);
        stored.setStoreSize(msg.getBody() == null ? 0 : msg.getBody().length);
        stored.setMsgId(MessageDecoder.createMessageId(storeHost, nextCommitLogOffset));
        if (msg instanceof MessageExt) {
            stored.setReconsumeTimes(((MessageExt) msg).getReconsumeTimes());
        }
        commitLog.put(nextCommitLogOffset, stored);
        nextCommitLogOffset++;
        return stored;
    }

    /**
     * Appends a stored message to its queue, giving it the next queue offset, and wakes waiting readers.
     */
    public synchronized void appendToQueue(MessageExt stored) {
        createTopic(stored.getTopic());
        List<MessageExt> queue = topics.get(stored.getTopic()).get(stored.getQueueId());
        stored.setQueueOffset(queue.size());
        stored.setStoreTimestamp(System.currentTimeMillis());
        queue.add(stored);
        notifyAll();
    }

    private void releaseDue() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<MessageExt, Long>> it = scheduled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MessageExt, Long> entry = it.next();
            if (entry.getValue() <= now) {
                it.remove();
                entry.getKey().clearProperty(MessageConst.PROPERTY_DELAY_TIME_LEVEL);
                appendToQueue(entry.getKey());
            }
        }
    }

    /**
     * Copies of at most maxNums messages of a queue from offset on; empty when there are none.
     */
    public synchronized List<MessageExt> getMessages(String topic, int queueId, long offset, int maxNums) {
        releaseDue();
        List<MessageExt> result = new ArrayList<MessageExt>();
        List<MessageExt> queue = queue(topic, queueId);
        for (long i = Math.max(offset, 0); i < queue.size() && result.size() < maxNums; i++) {
            result.add(queue.get((int) i).copy());
        }
        return result;
    }

    /**
     * The stored message itself at a queue offset, or null. Callers hold the broker's lock.
     */
    public synchronized MessageExt storedMessage(String topic, int queueId, long offset) {
        List<MessageExt> queue = queue(topic, queueId);
        return offset >= 0 && offset < queue.size() ? queue.get((int) offset) : null;
    }

    public synchronized long maxOffset(String topic, int queueId) {
        releaseDue();
        return queue(topic, queueId).size();
    }

    public synchronized boolean topicExists(String topic) {
        return topics.containsKey(topic);
    }

    private List<MessageExt> queue(String topic, int queueId) {
        List<List<MessageExt>> queues = topics.get(topic);
        if (queues == null || queueId < 0 || queueId >= queues.size()) {
            return new ArrayList<MessageExt>();
        }
        return queues.get(queueId);
    }

    /**
     * Waits until a message is appended or due, or the time is up.
     */
    public synchronized void awaitMessages(long millis) throws InterruptedException {
        releaseDue();
        long wait = millis;
        if (!scheduled.isEmpty()) {
            wait = Math.min(wait, Math.max(1, scheduled.values().iterator().next() - System.currentTimeMillis()));
        }
        if (wait > 0) {
            wait(wait);
        }
        releaseDue();
    }

    /**
     * A copy of the message at a commit log offset, or null.
     */
    public synchronized MessageExt viewMessage(long commitLogOffset) {
        releaseDue();
        MessageExt stored = commitLog.get(commitLogOffset);
        return stored == null ? null : stored.copy();
    }

    /**
     * The newest maxNum messages of a topic whose KEYS hold the key and whose store time lies in
     * [begin, end], oldest first.
     */
    public synchronized List<MessageExt> queryMessage(String topic, String key, int maxNum, long begin, long end) {
        releaseDue();
        List<MessageExt> found = new ArrayList<MessageExt>();
        for (MessageExt stored : commitLog.descendingMap().values()) {
            if (found.size() >= maxNum) {
                break;
            }
            String keys = stored.getKeys();
            if (stored.getTopic().equals(topic) && keys != null
                    && Arrays.asList(keys.split(MessageConst.KEY_SEPARATOR)).contains(key)
                    && stored.getStoreTimestamp() >= begin && stored.getStoreTimestamp() <= end) {
                found.add(0, stored.copy());
            }
        }
        return found;
    }

    /**
     * Takes a consumed message back for the group to consume again later: a copy goes to the
     * group's retry topic "%RETRY%group", same queue id, with RETRY_TOPIC = the original topic and
     * reconsumeTimes + 1, visible after the delay level's time. Level 0 or less lets the server pick
     * 1 + reconsumeTimes (1 s for the first retry, 5 s for the second, ...).
     */
    public synchronized MessageExt sendMessageBack(MessageExt msg, int delayLevel, String group) {
        MessageExt back = msg.copy();
        back.setTopic(MixAll.getRetryTopic(group));
        if (back.getProperty(MessageConst.PROPERTY_RETRY_TOPIC) == null) {
            back.putProperty(MessageConst.PROPERTY_RETRY_TOPIC, msg.getTopic());
        }
        back.setReconsumeTimes(msg.getReconsumeTimes() + 1);
        back.setDelayTimeLevel(delayLevel > 0 ? delayLevel : back.getReconsumeTimes());
        return putMessage(back, msg.getQueueId(), msg.getBornHost());
    }

    public synchronized void commitOffset(String group, String topic, int queueId, long offset) {
        Map<String, Long> offsets = offsetTable.get(group);
        if (offsets == null) {
            offsets = new HashMap<String, Long>();
            offsetTable.put(group, offsets);
        }
        offsets.put(topic + "@" + queueId, offset);
    }

    /**
     * The group's committed offset on a queue, or -1 when it has none.
     */
    public synchronized long queryOffset(String group, String topic, int queueId) {
        Map<String, Long> offsets = offsetTable.get(group);
        Long offset = offsets == null ? null : offsets.get(topic + "@" + queueId);
        return offset == null ? -1 : offset;
    }

    /**
     * The offset of the first message of a queue stored at or after the timestamp; the max offset
     * when there is none.
     */
    public synchronized long searchOffset(String topic, int queueId, long timestamp) {
        releaseDue();
        List<MessageExt> queue = queue(topic, queueId);
        for (MessageExt stored : queue) {
            if (stored.getStoreTimestamp() >= timestamp) {
                return stored.getQueueOffset();
            }
        }
        return queue.size();
    }

    /**
     * The consume state of a message for a group, as a MessageStatus name: its light state when the
     * group has one for it, else CONSUMED once the group's committed offset is past it, else TO_CONSUME.
     */
    public synchronized String messageStatus(String group, String topic, int queueId, long queueOffset) {
        String light = lightStates.status(group, topic, queueId, queueOffset);
        if (light != null) {
            return light;
        }
        return queryOffset(group, topic, queueId) > queueOffset ? "CONSUMED" : "TO_CONSUME";
    }

    /**
     * Records a consumer client's heartbeat for its group.
     */
    public synchronized void heartbeat(String group, String clientId) {
        Map<String, Long> clients = consumerTable.get(group);
        if (clients == null) {
            clients = new HashMap<String, Long>();
            consumerTable.put(group, clients);
        }
        clients.put(clientId, System.currentTimeMillis());
    }

    public synchronized void unregisterConsumer(String group, String clientId) {
        Map<String, Long> clients = consumerTable.get(group);
        if (clients != null) {
            clients.remove(clientId);
        }
    }

    /**
     * The group's client ids, sorted; a client silent for 30 seconds is dropped.
     */
    public synchronized List<String> consumerIds(String group) {
        Map<String, Long> clients = consumerTable.get(group);
        if (clients != null) {
            clients.values().removeIf(last -> last < System.currentTimeMillis() - 30000);
        }
        List<String> ids = clients == null ? new ArrayList<String>() : new ArrayList<String>(clients.keySet());
        java.util.Collections.sort(ids);
        return ids;
    }

    synchronized void shutdown() {
        transactions.shutdown();
        notifyAll();
    }
}
