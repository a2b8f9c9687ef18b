package com.privevik.mq.api.listener;

/**
 * consumer监听器
 *
 *
 */
public interface Listener {

}
