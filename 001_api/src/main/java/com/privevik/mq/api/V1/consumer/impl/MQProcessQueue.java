/*
 * Keeps the client-side state of one message queue for a pull consumer: messages pulled but not
 * yet acknowledged, the next pull offset, and the bookkeeping used to commit consume offsets.
 * pullMessage serializes callers on lockConsume, checks the unacknowledged backlog, fetches from
 * the broker at nextOffset and caches the results keyed by queue offset. ackMessage later removes
 * a message and pushes the resulting consume offset to the pull consumer's offset store. In
 * unordered mode messages stay in msgTreeMap until each is acknowledged, and the lowest remaining
 * offset becomes the committable offset. In ordered mode pulled messages move at once into
 * msgTreeMapTemp, must be acknowledged strictly in offset order, and a reconsume request sends the
 * message and every later one back to msgTreeMap so the next pull returns them first.
 */
package com.privevik.mq.api.V1.consumer.impl;

import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.store.OffsetStore;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.consumer.FirstConsumeComputer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.remoting.exception.RemotingTimeoutException;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.MQConsumerImpl;
import com.privevik.mq.api.impl.utils.MessageUtils;

import io.netty.util.Timeout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单个消息队列的本地缓存，维护已拉取、正在消费的消息及拉取offset
 */
public class MQProcessQueue {
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    /**
     * Milliseconds (30 s) after lastLockTimestamp beyond which isLockExpired reports the queue
     * lock as stale.
     */
    public static final long RebalanceLockMaxLiveTime = 1000 * 30;

    public static final long RebalanceLockInterval = 1000L * 20;  //锁定续期时间间隔
    /**
     * Guards msgTreeMap, msgTreeMapTemp, queueOffsetMax and the consuming flag: mutators take the
     * write lock and size or span queries take the read lock. An interrupt while waiting is
     * printed and treated as an empty or -1 result, except in the two ordered-ack methods, which
     * turn it into an INTERRUPTED MQAckException.
     */
    private final ReadWriteLock lockTreeMap = new ReentrantReadWriteLock();

    // 真正的缓存消息队列
    private final TreeMap<Long, MQMessageExt> msgTreeMap = new TreeMap<Long, MQMessageExt>();

    /**
     * Offset of the last newly inserted message; the removal methods return it plus one as the
     * committable offset once the cache becomes empty.
     */
    private volatile long queueOffsetMax = 0L;  //缓存的消息队列中最大的offset

    /**
     * Counts messages held in either map: raised only for offsets new to msgTreeMap, lowered by
     * unordered removal, commit and ordered ack, and left unchanged by rollback and the reconsume
     * moves because those messages are still held.
     */
    private final AtomicLong msgCount = new AtomicLong(); //从队列中拉取到的消息数

    /**
     * When true, ackMessage rejects every acknowledgement with MESSAGE_QUEUE_IS_DROPPED before
     * touching any state.
     */
    private volatile boolean dropped = false; //处理该队列的消息是否已经被丢弃

    /**
     * Compared with PullMaxIdleTime by isPullExpired; after construction only setLastPullTimestamp
     * changes it.
     */
    private volatile long lastPullTimestamp = System.currentTimeMillis();
    private static final long PullMaxIdleTime = 1000 * 120;  //拉取空闲超时时间，用来判断该队列是否空闲（120s）

    /**
     * Refreshed by takeMessags, removeMessage and removeOneMessage.
     */
    private volatile long lastConsumeTimestamp = System.currentTimeMillis();  //最后一次消费的时间

    private final Lock lockConsume = new ReentrantLock();  //消费该队列上的消息，会先尝试获取该锁，以保证同一时刻只有一个线程在消费

    private volatile boolean locked = false;  //在客户端本地，标记是否已经获取了锁
    private volatile long lastLockTimestamp = System.currentTimeMillis();  //最近一次获取锁的时间

    /**
     * Set by putMessage when it signals that a dispatch should start, and cleared by takeMessags
     * when it finds nothing to hand out, so only one dispatch is signalled per nonempty period of
     * the cache.
     */
    private volatile boolean consuming = false; //标记当前是否正在处理该队列
    /**
     * Filled by takeMessags; commit discards its contents, while rollback and the reconsume
     * methods move entries back to msgTreeMap.
     */
    private final TreeMap<Long, MQMessageExt> msgTreeMapTemp = new TreeMap<Long, MQMessageExt>(); // 实际发给用户的消息队列

    private final AtomicLong tryUnlockTimes = new AtomicLong(0L); //尝试解锁的次数统计
    private volatile long msgAccCnt = 0L;  //当前队列消息条数
    
    private MQConsumerImpl consumer = null;
    private MessageQueue messageQueue = null;
    /**
     * -1 means no position yet; pullMessage resolves it lazily through computePullFromWhere before
     * the first pull and afterwards sets it to the broker's next begin offset.
     */
    private long nextOffset = -1l;    //拉取offset
    private boolean isOrder = false;
    private boolean syncUpdateOffset = true; //决定是否同步更新offset（为了提高性能可以异步提交offset）

    /**
     * Timeout handles keyed by queue offset like the maps, so a second record for the same offset
     * replaces the first.
     */
    private final ConcurrentHashMap<Long, Timeout> timeoutMap = new ConcurrentHashMap<Long, Timeout>();

    public MQProcessQueue(MQConsumerImpl consumer, MessageQueue messageQueue, boolean isOrder, boolean syncUpdateOffset) {
        this.consumer = consumer;
        this.messageQueue = messageQueue;
        this.isOrder = isOrder;
        this.syncUpdateOffset = syncUpdateOffset;
    }

    /**
     * Pulls up to maxNum messages for subExpression and wraps each in an MQResult. An empty list
     * comes back when the broker reports no new message, no match or an illegal offset; in the
     * last two cases nextOffset may have been moved to the broker's value. Client and broker
     * failures keep their response code, while remoting and interrupt failures map to fixed
     * MQException codes, with a remoting timeout becoming PULL_TIMEOUT.
     */
    public List<MQResult> pullMessage(String subExpression, long timeout, int maxNum) throws MQException {
        List<MQResult> resultPull = new ArrayList<MQResult>();
        int num = maxNum;
        try {
            // 串行化
            this.lockConsume.lock();//锁住就一个线程可以读取数据了。
                      
            // An ordered queue refuses to pull while any handed-out message is unacknowledged, so
            // its messages are handed out one batch at a time.
            if (this.isOrder()) {
            	if (this.getConsumingMessageSize() > 0) {
            		throw new MQException(MQExceptionCode.ORDER_MESSAGE_NOT_ACK, "\u6709\u5e8f\u6d88\u606f\uff0c\u8fd8\u6709\u6d88\u606f\u672a\u7b7e\u6536\uff0c\u4e0d\u80fd\u62c9\u53d6\u65b0\u6d88\u606f");
            	}
            } else {
            	// 检查未签收offset间隔
            	if (this.getMaxSpan() > consumer.getMaxSpanNotAck()) {
            		// Unordered mode limits the backlog twice: by the offset distance between the
            		// oldest and newest cached message (see getMaxSpan), and by whether this pull
            		// could push the cached count past the same limit. For example, with a limit
            		// of 1000, 990 cached and maxNum 32, 990 + 32 = 1022 fails the second test.
            		throw new MQException(MQExceptionCode.OVER_MAX_SPAN_NOT_ACK, "\u672a\u7b7e\u6536\u6d88\u606foffset\u95f4\u9694\u592a\u5927\uff0c\u8bf7\u5148\u7b7e\u6536\u6d88\u606f\u518d\u62c9\u53d6");
            	} else if (this.getMsgTreeMapSize() + maxNum > consumer.getMaxSpanNotAck()) {
            		// 直接不再拉取消息
            		throw new MQException(MQExceptionCode.OVER_MAX_SPAN_NOT_ACK, "\u672a\u7b7e\u6536\u6d88\u606foffset\u95f4\u9694\u592a\u5927\uff0c\u8bf7\u5148\u7b7e\u6536\u6d88\u606f\u518d\u62c9\u53d6");
            	}
            }
            
            // 优先重试上一次pull过来的消息
            if (this.isOrder() && 
            		this.getCachedMessageSize() > 0) {//为了保证顺序性，先返回缓存中待重新消费的消息
            	// Messages put back by makeOrderMessageToConsumeAgain are handed out again before
            	// anything new is fetched, moving into msgTreeMapTemp; if nothing is taken,
            	// execution continues to a broker pull.
            	List<MQMessageExt> retryMsgs = this.takeMessags(num);
            	if (!retryMsgs.isEmpty()) {
            		for (MQMessageExt msgExt : retryMsgs) {                		
            			resultPull.add(new MQResult(msgExt));
            		}
            		return resultPull;
            		
            	}
            }
            
            // lazy init
            
            if (this.getNextOffset() < 0) {
            	// computePullFromWhere picks the start from the consumer's ConsumeFromWhere
            	// setting and the offset store; a still negative result aborts with
            	// FAIL_TO_COMPUTE_PULL_FROM_WHERE just below.
            	this.setNextOffset(computePullFromWhere(this.getMessageQueue()));
            }
            
            long offset = this.getNextOffset();
            if (offset < 0) {
            	throw new MQException(MQExceptionCode.FAIL_TO_COMPUTE_PULL_FROM_WHERE, "fail to compute pull from where for mq [" + this.getMessageQueue() + "]");
            }
            

            // Synchronous pull of num messages starting at offset; the broker's next begin offset
            // is captured before the switch because several cases use it.
            PullResult result = this.getConsumer().getPullConsumer().pull(this.getMessageQueue(), subExpression, offset,
                    num);
            long newOffset = result.getNextBeginOffset(); //下一个offset
            switch (result.getPullStatus()) {
                case FOUND:
                	if (logger.isDebugEnabled()) {
                		logger.debug("\u63a5\u6536\u5230\u7684\u6d88\u606f\u96c6\u5408"+result);
                	}
                    if (result.getMsgFoundList() != null) {
                        List<MQMessageExt> currentExtResult = MessageUtils.convertToMQExtList(result.getMsgFoundList(),
                        		this.getMessageQueue());
                        // Cached by queue offset so acks can find the message; a duplicate offset
                        // replaces the earlier entry without raising msgCount.
                        putMessage(currentExtResult);  //放入缓存处理队列

                        // 使processqueue中顺序消息同步
                        if (isOrder()) {
                        	// In ordered mode the batch moves straight into msgTreeMapTemp, which
                        	// blocks the next pull until these messages are acknowledged or put
                        	// back. takeMessags takes the lowest cached offsets, and these are
                        	// this batch when nothing else was cached.
                        	takeMessags(currentExtResult.size()); //移入正在消费的队列
                        }
                        
                        for (MQMessageExt m : currentExtResult) {                		
                			resultPull.add(new MQResult(m));
                		}
                    }
                    // Advanced only after caching, so an exception while converting or caching
                    // leaves the offset where it was and the same range is pulled again.
                    this.setNextOffset(newOffset);
                    return resultPull;
                // NO_MATCHED_MSG has no break and runs the OFFSET_ILLEGAL handling too, so in both
                // cases nextOffset jumps to the broker's value when it differs, and the caller
                // gets an empty list.
                case NO_MATCHED_MSG:
                    logger.warn("\u6ca1\u6709\u5339\u914d\u7684\u6d88\u606f");
                case OFFSET_ILLEGAL:
                    if (offset != newOffset) {
                        this.setNextOffset(newOffset);
                        logger.warn("\u62c9\u53d6\u6d88\u606foffset\u5f02\u5e38, \u5df2\u66f4\u65b0\u4e3a\u670d\u52a1\u7aef\u8fd4\u56de\u4e0b\u6807offset\uff1a " + newOffset + ", \u8bf7\u91cd\u8bd5!");
                    }
                    break;
                // Other statuses, such as no new message, leave nextOffset unchanged and return an
                // empty list.
                default:
                    break;
            }
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (RemotingException e) {
            if (e instanceof RemotingTimeoutException) {
                throw new MQException(MQExceptionCode.PULL_TIMEOUT, e.getMessage(), e);
            }
            throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
        } catch (MQBrokerException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (InterruptedException e) {
            throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        } finally {
            // Runs on every path, including the early returns and every thrown exception.
            this.lockConsume.unlock();
        }

        return resultPull;
    }

    /**
     * True once more than 30 s have passed since lastLockTimestamp, which callers refresh through
     * setLastLockTimestamp.
     */
    public boolean isLockExpired() {
        return System.currentTimeMillis() - this.lastLockTimestamp > RebalanceLockMaxLiveTime;
    }


    /**
     * True after more than 120 s since construction or the last setLastPullTimestamp call.
     */
    public boolean isPullExpired() {
        return System.currentTimeMillis() - this.lastPullTimestamp > PullMaxIdleTime;
    }

    /**
     * 添加前检查缓存队列是否已包含该消息（按队列offset判断）
     * @param msgs
     * @return 是否可提交给客户端
     */
    public boolean putMessage(List<MQMessageExt> msgs) {
        boolean dispatchToConsume = false;
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
                int validMsgCnt = 0;
                for (MQMessageExt msg : msgs) {
                    MQMessageExt old = msgTreeMap.put(msg.getQueueOffset(), msg); //仅按队列offset判断是否重复
                    if (null == old) {
                        validMsgCnt++;
                        // Only offsets new to the map count toward msgCount and move
                        // queueOffsetMax, which ends as the last new offset in the list.
                        this.queueOffsetMax = msg.getQueueOffset();
                    }
                }
                msgCount.addAndGet(validMsgCnt);

                // true is returned only when the cache is nonempty and no dispatch is already
                // marked as running; the flag stays set until takeMessags comes back empty.
                if (!msgTreeMap.isEmpty() && !consuming) {
                    dispatchToConsume = true;
                    consuming = true;
                }

            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            // An interrupt leaves the cache unchanged and reports false.
            e.printStackTrace();
        }
        return dispatchToConsume;
    }

    /**
     * Measures how far acknowledgement lags: normally the distance from the lowest to the highest
     * cached offset, and 0 when the cache is empty or the lock wait is interrupted. With exactly
     * one cached message, the distance to nextOffset is used instead, because lastKey - firstKey
     * would be 0 however far pulling has moved on. For example, one message at 10 with nextOffset
     * 50 gives 40.
     */
    public long getMaxSpan() {
        try {
            this.lockTreeMap.readLock().lockInterruptibly();
            try {
                if (!this.msgTreeMap.isEmpty()) {
                	Long firstKey = this.msgTreeMap.firstKey();
                	if (this.msgTreeMap.size() == 1 && this.getNextOffset() > firstKey) {
                		return this.getNextOffset() - firstKey;
                	}
                	
                    return this.msgTreeMap.lastKey() - this.msgTreeMap.firstKey();
                }
            } finally {
                this.lockTreeMap.readLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Counts only msgTreeMap, not messages moved to msgTreeMapTemp; 0 on interrupt.
     */
    public long getMsgTreeMapSize() {
        try {
            this.lockTreeMap.readLock().lockInterruptibly();
            try {
                return this.msgTreeMap.size();
            } finally {
                this.lockTreeMap.readLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     *
     * @param msgs
     * @return 返回删除消息后最小的offset
     */
    public long removeMessage(List<MQMessageExt> msgs) {
        // Removes a batch by queue offset and returns the new committable offset. That is the
        // lowest offset still cached, or queueOffsetMax + 1 when the batch empties the cache, or
        // -1 if the cache was already empty or the call failed. For example, with 5, 6, 7 cached
        // and queueOffsetMax 7, removing 6 returns 5, and then removing 5 and 7 returns 8.
        long result = -1L;
        final long now = System.currentTimeMillis();
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();//获取锁以便执行更新队列操作
            this.lastConsumeTimestamp = now;
            try {
                if (!msgTreeMap.isEmpty()) {
                    result = this.queueOffsetMax + 1;
                    int removedCnt = 0;
                    for (MQMessageExt msg : msgs) {
                        MQMessageExt prev = msgTreeMap.remove(msg.getQueueOffset());
                        if (prev != null) {
                            // Counting down lets one addAndGet lower msgCount by exactly the
                            // number of entries that were present; unknown offsets are ignored.
                            removedCnt--;
                        }
                    }
                    msgCount.addAndGet(removedCnt);

                    if (!msgTreeMap.isEmpty()) {
                        result = msgTreeMap.firstKey();
                    }
                }
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (Throwable t) {
            // Any failure, including an interrupt, is printed and -1 returned.
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Single-message form of removeMessage used by unordered acks, with the same return rule. An
     * offset absent from msgTreeMap raises MESSAGE_IS_NOT_CONSUMING, for example on a second ack
     * of the same message; any other exception is printed and gives -1.
     */
    public long removeOneMessage(MQMessageExt msg) throws MQAckException {
        long result = -1L;
        final long now = System.currentTimeMillis();
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            this.lastConsumeTimestamp = now;
            try {
            	Long key = msg.getQueueOffset();
                if (msgTreeMap.isEmpty() || !msgTreeMap.containsKey(key)) { //没有消息正在消费，无法ack
        			throw new MQAckException(MQExceptionCode.MESSAGE_IS_NOT_CONSUMING, "\u6ca1\u6709\u6d88\u606f\u6b63\u5728\u6d88\u8d39\uff0c\u65e0\u6cd5\u7b7e\u6536\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u88ab\u7b7e\u6536\u8fc7\u6216\u8bbe\u7f6e\u4e86\u6d88\u8d39\u8d85\u65f6\u88ab\u81ea\u52a8\u5904\u7406"); 
        		}
                if (!msgTreeMap.isEmpty()) {
                    result = this.queueOffsetMax + 1;
                    int removedCnt = 0;
                        MQMessageExt prev = msgTreeMap.remove(msg.getQueueOffset());
                        if (prev != null) {
                            removedCnt--;
                        }
                    msgCount.addAndGet(removedCnt);

                    if (!msgTreeMap.isEmpty()) {
                        result = msgTreeMap.firstKey();
                    }
                }
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (MQAckException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the map object itself, not a copy, without taking lockTreeMap.
     */
    public TreeMap<Long, MQMessageExt> getMsgTreeMap() {
        return msgTreeMap;
    }

    public AtomicLong getMsgCount() {
        return msgCount;
    }


    public boolean isDropped() {
        return dropped;
    }

    public void setDropped(boolean dropped) {
        this.dropped = dropped;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * 在批量消息消费失败后执行该操作，重新消费
     */
    public void rollback() {
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
                // msgCount is not changed because the messages return to the cache; putAll
                // overwrites, so a handed-out copy replaces any entry re-cached under the same
                // offset in the meantime.
                this.msgTreeMap.putAll(this.msgTreeMapTemp); //把正在消费的消息重新放入缓存队列
                this.msgTreeMapTemp.clear();
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * 提交消费成功的消息，处理成功后调用
     */
    public long commit() {
        // Discards every handed-out message and returns the offset after the highest of them, or
        // -1 when none were handed out or the lock wait was interrupted. For example, handing out
        // 3, 4 and 5 gives 6 and lowers msgCount by 3; messages still in msgTreeMap are not
        // considered.
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
            	Long offset = this.msgTreeMapTemp.isEmpty() ? null : this.msgTreeMapTemp.lastKey();
                msgCount.addAndGet(-1 * this.msgTreeMapTemp.size());
                this.msgTreeMapTemp.clear();
                
                if (offset != null) {
                	return offset + 1;
                }
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Moves each listed message from msgTreeMapTemp back into msgTreeMap so takeMessags hands it
     * out again in offset order. A message not in msgTreeMapTemp is still added to the cache, and
     * msgCount does not change.
     */
    public void makeMessageToCosumeAgain(List<MQMessageExt> msgs) {
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
                for (MQMessageExt msg : msgs) {
                    this.msgTreeMapTemp.remove(msg.getQueueOffset());
                    this.msgTreeMap.put(msg.getQueueOffset(), msg);
                }
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves up to batchSize messages, lowest offsets first, from msgTreeMap into msgTreeMapTemp
     * and returns them. For example, with 4, 7 and 9 cached, batchSize 2 returns 4 and 7 and
     * leaves 9. An empty result, from an empty cache or a batchSize of 0, clears consuming so the
     * next putMessage signals a new dispatch.
     */
    public List<MQMessageExt> takeMessags(int batchSize) {
        final List<MQMessageExt> result = new ArrayList<MQMessageExt>(batchSize);
        final long now = System.currentTimeMillis();
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            this.lastConsumeTimestamp = now;
            try {
                if (!msgTreeMap.isEmpty()) {
                    for (int i = 0; i < batchSize; i++) { //把消息从msgTreeMap中取出后放入msgTreeMapTemp
                        Map.Entry<Long, MQMessageExt> entry = msgTreeMap.pollFirstEntry(); //返回最小offset的消息，并从msgTreeMap删除
                        if (entry != null) {
                            result.add(entry.getValue());
                            msgTreeMapTemp.put(entry.getKey(), entry.getValue());
                        } else {
                            break;
                        }
                    }
                }

                if (result.isEmpty()) {
                    consuming = false; //处理完当前缓存的消息，重置标志位
                }
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resets both maps, msgCount and queueOffsetMax together under the write lock; nextOffset,
     * consuming and the recorded timeouts are left as they are.
     */
    public void clear() {
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
                this.msgTreeMap.clear();
                this.msgTreeMapTemp.clear();
                this.msgCount.set(0);
                this.queueOffsetMax = 0L;
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-message form of the list variant above, with the same effect on both maps and on
     * msgCount.
     */
    public void makeMessageToCosumeAgain(MQMessageExt message) {
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
                this.msgTreeMapTemp.remove(message.getQueueOffset());
                this.msgTreeMap.put(message.getQueueOffset(), message);

            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Number of messages handed out and not yet acknowledged, committed or put back; ordered pulls
	 * are refused while it is above 0.
	 */
	public long getConsumingMessageSize() {
		try {
            this.lockTreeMap.readLock().lockInterruptibly();
            try {
                 return this.msgTreeMapTemp.size();
            } finally {
                this.lockTreeMap.readLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0L;
	}
	
	/**
	 * Same count as getMsgTreeMapSize, returned as long.
	 */
	public long getCachedMessageSize() {
		try {
            this.lockTreeMap.readLock().lockInterruptibly();
            try {
                return this.msgTreeMap.size();
            } finally {
                this.lockTreeMap.readLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0L;
	}

	/**
	 * Acknowledges one ordered message and returns its offset plus one as the consume offset to
	 * commit. The message must be in msgTreeMapTemp (else MESSAGE_IS_NOT_CONSUMING) and must be
	 * the lowest offset there (else SKIP_ACK_NOT_ALLOWED_FOR_ORDER_MESSAGE). For example, with 10,
	 * 11 and 12 handed out, acking 11 fails and acking 10 returns 11.
	 */
	public long removeOneOrderMessage(MQMessageExt message) throws MQAckException {
		long ret = -1L;
        try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
            	Long key = message.getQueueOffset();
            	if (this.msgTreeMapTemp.isEmpty() || !this.msgTreeMapTemp.containsKey(key)) { //没有消息正在消费，无法ack
        			throw new MQAckException(MQExceptionCode.MESSAGE_IS_NOT_CONSUMING, "\u6ca1\u6709\u6d88\u606f\u6b63\u5728\u6d88\u8d39\uff0c\u65e0\u6cd5\u7b7e\u6536\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u88ab\u7b7e\u6536\u8fc7\u6216\u8bbe\u7f6e\u4e86\u6d88\u8d39\u8d85\u65f6\u88ab\u81ea\u52a8\u5904\u7406"); 
        		}
            	
            	Long firstKey = msgTreeMapTemp.firstKey();
            	//顺序消息必须逐条签收，否则抛出异常，避免莫名丢失消息
            	if (firstKey == null || firstKey.longValue() != key.longValue()) {
            		throw new MQAckException(MQExceptionCode.SKIP_ACK_NOT_ALLOWED_FOR_ORDER_MESSAGE, "\u4e0d\u80fd\u8df3\u8dc3\u7b7e\u6536\u987a\u5e8f\u6d88\u606f, \u8bf7\u68c0\u67e5\u7b7e\u6536\u987a\u5e8f"); 
            	}
            	
            	msgTreeMapTemp.remove(firstKey);
            	msgCount.addAndGet(-1);
            	ret = firstKey + 1;
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);  
        }
        
        return ret;
	}

	/**
	 * Puts the given message and every later handed-out message back into msgTreeMap and returns
	 * how many moved, or 0 when the message is not handed out. For example, with 10, 11 and 12 in
	 * msgTreeMapTemp, reconsuming 11 moves 11 and 12 and returns 2. Offset 10 stays, so pulls
	 * remain blocked until 10 is acknowledged, and then the next pull returns 11 and 12 from the
	 * cache first.
	 */
	public int makeOrderMessageToConsumeAgain(MQMessageExt message) throws MQAckException {
        int size = 0;
		try {
            this.lockTreeMap.writeLock().lockInterruptibly();
            try {
            	Long key = message.getQueueOffset();
            	if (msgTreeMapTemp.isEmpty() || !msgTreeMapTemp.containsKey(key)) { //没有消息正在消费即不存在在缓存队列中，无法重置
        			return size = 0;
        		}
            	
            	Iterator<Map.Entry<Long, MQMessageExt>> it = msgTreeMapTemp.entrySet().iterator(); 
            	while(it.hasNext()) {
            		Map.Entry<Long, MQMessageExt> e = it.next(); 
            		// Lower offsets stay handed out; moved entries are removed through the
            		// iterator so the traversal of msgTreeMapTemp stays valid.
            		if (e.getKey() >= key) {
            			it.remove();
            			msgTreeMap.put(e.getKey(), e.getValue());
            			size++;
            		}
            	}
            } finally {
                this.lockTreeMap.writeLock().unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);  
        }
        
        return size;
	}

	/**
	 * Acknowledges one pulled message with the consumer's verdict. A null result or a dropped
	 * queue fails before any state changes. Local removal happens before the offset is sent, so if
	 * updateConsumeOffset or persistSync throws, the message has already left the cache, and
	 * repeating the ack fails with MESSAGE_IS_NOT_CONSUMING.
	 */
	public void ackMessage(MQResult result, ConsumeStatus status) throws MQAckException {
		if (result == null) {
			throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "mqResult is null");
		}
		
		if (isDropped()) {
            throw new MQAckException(MQExceptionCode.MESSAGE_QUEUE_IS_DROPPED, "the message queue not be able to ackMessage msg[" + result.getMessage() + "], because it's dropped "
					+ this.getMessageQueue());
		}
		
		if (this.isOrder()) {
			// For ordered queues only these two statuses act; any other status changes nothing.
			switch (status) {
	        	case CONSUME_SUCCESS:
	        		// Strict in-order removal; the returned offset is one past this message, so
	        		// the stored consume offset points at the message after it.
	        		long commitOffset = removeOneOrderMessage(result.getMessage());
	    	        if (commitOffset >= 0) {
	    	            try {
	    	            	this.getConsumer().getPullConsumer().updateConsumeOffset(this.getMessageQueue(), commitOffset);
	    	            	if (isSyncUpdateOffset()) {
	    	            		this.getConsumer().getPullConsumer().getDefaultMQPullConsumerImpl().getOffsetStore().persistSync(this.getMessageQueue());
	    	            	}
	    	            } catch (MQClientException e) {
	    	            	throw new MQAckException(e.getResponseCode(), "ack to server fail for: " + e.getErrorMessage(), e);                       
	    	            } catch (RemotingException e) {
	    	            	 if (e instanceof RemotingTimeoutException) {
	    	            		 throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, "ack to server fail for: " + e.getMessage(), e);   
	    	                 }
	    	                 throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_REMOTING_ERROR, "ack to server fail for: " + e.getMessage(), e);   
	    	            } catch (MQBrokerException e) {
	    	            	throw new MQAckException(e.getResponseCode(), "ack to server fail for: "  + e.getErrorMessage(), e);                       
	    	            } catch (InterruptedException e) {
	    	            	throw new MQAckException(MQExceptionCode.INTERRUPTED, "ack to server fail for: " + e.getMessage(), e);                       
	    	            }
	    	            
	    	            // Set only after the offset update and optional persist have succeeded.
	    	            result.getMessage().setConsumerStatus(MessageStatus.CONSUMED);
	    	        }  
	        		break;
	        	case RECONSUME_LATER:
	        		// The consume offset is not touched; the message and the later handed-out ones
	        		// go back to the cache to be returned by the next pull.
	        		int size = this.makeOrderMessageToConsumeAgain(result.getMessage());
	        		//顺序消息某一条重新消费时，其后已拉取的消息也一并重新消费
	        		if (size == 0) { 
	        			// 0 means the message was not handed out, for example because it was
	        			// already acknowledged; more than 1 means later messages were put back
	        			// with it.
	        			logger.warn("\u7b7e\u6536\u6d88\u606fRECONSUME_LATER\u65f6\u6d88\u606f\u4e0d\u5728\u6d88\u8d39\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u7ecf\u7b7e\u6536\uff0c\u6216\u662f\u987a\u5e8f\u6d88\u606f\u65f6\u5df2\u7ecf\u88ab\u524d\u5e8f\u6d88\u606f\u9ed8\u8ba4\u4e00\u8d77\u7b7e\u6536");
	        		} else if (size > 1) {
	        			logger.warn("\u7b7e\u6536\u6d88\u606fRECONSUME_LATER\uff0c\u5df2\u62c9\u53d6\u7684\u540e\u5e8f\u6d88\u606f\u4e5f\u5c06\u88ab\u7b7e\u6536\u4e3aRECONSUME_LATER, \u53ef\u4ee5\u518d\u6b21\u62c9\u53d6\u5230.");
	        		}
	        		break;
	        	//其他状态不处理
	        }
		} else {
			// A failed unordered message is first returned to the broker through sendMessageBack
			// and then removed locally like a success, so the offset can move past it; any other
			// status returns with the message still cached.
			switch (status) {
	    	case CONSUME_SUCCESS:
	    		break;
	    	case RECONSUME_LATER:  //失败后将原消息重新发回服务端
	    		this.getConsumer().sendMessageBack(result.getMessage());
	    		break;
	    	default:
	    		return; 
			}
			
			// Commits the lowest offset still cached rather than this message's own, so for
			// example acking 6 while 5 is still cached commits 5.
			long offset = this.removeOneMessage(result.getMessage());//删除消息并返回待提交的offset
	    	if (offset >= 0) {
	            try {
	            	this.getConsumer().getPullConsumer().updateConsumeOffset(this.getMessageQueue(), offset);
	            	if (isSyncUpdateOffset()) {
	            		this.getConsumer().getPullConsumer().getDefaultMQPullConsumerImpl().getOffsetStore().persistSync(this.getMessageQueue());
	            	}
	            	
	            	 result.getMessage().setConsumerStatus(MessageStatus.CONSUMED);
	            } catch (MQClientException e) {			
	            	throw new MQAckException(e.getResponseCode(), "ack to server fail for: " + e.getErrorMessage(), e);
	            } catch (RemotingException e) {
	            	 if (e instanceof RemotingTimeoutException) {
	            		 throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, "ack to server fail for: " + e.getMessage(), e); 
	                 }
	            	 throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_REMOTING_ERROR, "ack to server fail for: " + e.getMessage(), e);
	            	
	            } catch (MQBrokerException e) {	
	            	throw new MQAckException(e.getResponseCode(), "ack to server fail for: " + e.getErrorMessage(), e);
	                         
	            } catch (InterruptedException e) {
	            	throw new MQAckException(MQExceptionCode.INTERRUPTED, "ack to server fail for: " + e.getMessage(), e);
	            	 
	            }        
	        }
		}
	}
    
    //计算首次拉取的起始offset
    private long computePullFromWhere(MessageQueue mq) {
        // Reads the broker's max offset for the queue, falling back to -1 after logging a client
        // error, and passes it with the ConsumeFromWhere setting and the offset store to
        // FirstConsumeComputer.computeFromWhere; pullMessage treats a negative result as a
        // failure.
        final ConsumeFromWhere consumeFromWhere = consumer.getConsumeFromWhere();
        final OffsetStore offsetStore =  this.consumer.getPullConsumer().getDefaultMQPullConsumerImpl().getOffsetStore();
        long maxOffset = -1;
		try {
			maxOffset = this.consumer.getPullConsumer().getDefaultMQPullConsumerImpl().maxOffset(mq);
		} catch (MQClientException e) {
			logger.error("get max offset error", e);
		}
        return FirstConsumeComputer.computeFromWhere(mq, consumeFromWhere, offsetStore, maxOffset);
    }
	
    public long getLastLockTimestamp() {
		return lastLockTimestamp;
	}


	public void setLastLockTimestamp(long lastLockTimestamp) {
		this.lastLockTimestamp = lastLockTimestamp;
	}


	/**
	 * Exposes the lock that pullMessage holds, so other code can serialize with pulls on this
	 * queue.
	 */
	public Lock getLockConsume() {
		return lockConsume;
	}


	public long getLastPullTimestamp() {
		return lastPullTimestamp;
	}


	public void setLastPullTimestamp(long lastPullTimestamp) {
		this.lastPullTimestamp = lastPullTimestamp;
	}


	public long getMsgAccCnt() {
		return msgAccCnt;
	}


	public void setMsgAccCnt(long msgAccCnt) {
		this.msgAccCnt = msgAccCnt;
	}


	public long getTryUnlockTimes() {
		return tryUnlockTimes.get();
	}

	public void incTryUnlockTimes() {
		this.tryUnlockTimes.incrementAndGet();
	}

	public long getLastConsumeTimestamp() {
		return lastConsumeTimestamp;
	}


	public void setLastConsumeTimestamp(long lastConsumeTimestamp) {
		this.lastConsumeTimestamp = lastConsumeTimestamp;
	}

	/**
	 * Stores the timeout under the message's queue offset, replacing any earlier one for that
	 * offset.
	 */
	public void recordTimeout(MQResult r, Timeout timeout) {
		this.timeoutMap.put(r.getMessage().getQueueOffset(), timeout);
	}

	public MessageQueue getMessageQueue() {
		return messageQueue;
	}


	public void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}

	public long getNextOffset() {
		return nextOffset;
	}

	/**
	 * Setting a negative value makes the next pullMessage recompute the start position through
	 * computePullFromWhere.
	 */
	public void setNextOffset(long nextOffset) {
		this.nextOffset = nextOffset;
	}

	public boolean isSyncUpdateOffset() {
		return syncUpdateOffset;
	}

	public void setSyncUpdateOffset(boolean syncUpdateOffset) {
		this.syncUpdateOffset = syncUpdateOffset;
	}

	/**
	 * Only drops the map entry; Timeout.cancel is not called here, so the scheduled task itself is
	 * untouched.
	 */
	public void cancelTimeout(MQResult r) {
		this.timeoutMap.remove(r.getMessage().getQueueOffset());
	}

	/**
	 * Returns null when no timeout is recorded for the message's offset.
	 */
	public Timeout getTimeout(MQResult r) {
		return this.timeoutMap.get(r.getMessage().getQueueOffset());
	}

	public MQConsumerImpl getConsumer() {
		return consumer;
	}

	public void setConsumer(MQConsumerImpl consumer) {
		this.consumer = consumer;
	}

	public boolean isOrder() {
		return isOrder;
	}

	/**
	 * Switching modes changes which checks and maps pullMessage and ackMessage use; messages
	 * already in either map are not moved.
	 */
	public void setOrder(boolean isOrder) {
		this.isOrder = isOrder;
	}
    

}
