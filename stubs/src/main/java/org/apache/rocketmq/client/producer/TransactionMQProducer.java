/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.producer;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.standin.StandinTransactions;
import org.slf4j.Logger;

/**
 * A producer of transactional messages: it sends a half message, runs the local transaction and
 * tells the broker to commit or roll it back. While it runs, the broker asks its check listener
 * about the half messages of its group that are still undecided.
 */
public class TransactionMQProducer extends DefaultMQProducer {
    private static final Logger log = ClientLogger.getLog();

    private TransactionCheckListener transactionCheckListener;

    @Override
    public void start() throws MQClientException {
        super.start();
        try {
            transactions().register(getProducerGroup(), this);
        } catch (RemotingConnectException e) {
            log.warn("no broker to register producer group {} with", getProducerGroup());
        }
    }

    @Override
    public void shutdown() {
        try {
            if (defaultMQProducerImpl.getmQClientFactory() != null) {
                transactions().unregister(getProducerGroup(), this);
            }
        } catch (RemotingConnectException e) {
            // the server is gone, and with it the registration
        }
        super.shutdown();
    }

    /**
     * Sends msg as a half message, runs the executer on it (a throw or null counts as UNKNOW) and
     * ends the transaction with the state it gives. An UNKNOW state leaves it to the check listener.
     */
    public TransactionSendResult sendMessageInTransaction(Message msg, LocalTransactionExecuter tranExecuter, Object arg)
            throws MQClientException {
        msg.putProperty(MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
        msg.putProperty(MessageConst.PROPERTY_PRODUCER_GROUP, getProducerGroup());
        SendResult sendResult;
        try {
            sendResult = send(msg);
        } catch (Exception e) {
            throw new MQClientException("send message Exception", e);
        }
        LocalTransactionState state = null;
        try {
            state = tranExecuter.executeLocalTransactionBranch(msg, arg);
        } catch (Throwable e) {
            log.warn("local transaction of {} failed", sendResult.getMsgId(), e);
        }
        if (state == null) {
            state = LocalTransactionState.UNKNOW;
        }
        try {
            transactions().endTransaction(sendResult.getOffsetMsgId(), state);
        } catch (RemotingConnectException e) {
            log.warn("end transaction of {} as {} failed, the broker will check it", sendResult.getMsgId(), state, e);
        }
        TransactionSendResult result = new TransactionSendResult();
        result.setSendStatus(sendResult.getSendStatus());
        result.setMsgId(sendResult.getMsgId());
        result.setOffsetMsgId(sendResult.getOffsetMsgId());
        result.setMessageQueue(sendResult.getMessageQueue());
        result.setQueueOffset(sendResult.getQueueOffset());
        result.setTransactionId(sendResult.getMsgId());
        return result;
    }

    private StandinTransactions transactions() throws RemotingConnectException {
        return defaultMQProducerImpl.getmQClientFactory().getBroker().getTransactions();
    }

    public TransactionCheckListener getTransactionCheckListener() {
        return transactionCheckListener;
    }

    public void setTransactionCheckListener(TransactionCheckListener transactionCheckListener) {
        this.transactionCheckListener = transactionCheckListener;
    }
}
