/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common;

/**
 * A background service that runs its {@link #run()} on a daemon thread of its own until told to stop.
 */
public abstract class ServiceThread implements Runnable {
    private static final long JOIN_TIME_MILLIS = 5000;
    private Thread thread;
    private volatile boolean stopped = false;

    public abstract String getServiceName();

    /**
     * Starts the thread; a service already started keeps its thread.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, getServiceName());
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void shutdown() {
        shutdown(false);
    }

    /**
     * Tells the loop to stop, interrupts its thread when asked, and waits a while for it to end.
     */
    public void shutdown(boolean interrupt) {
        stopped = true;
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t == null) {
            return;
        }
        if (interrupt) {
            t.interrupt();
        }
        try {
            t.join(JOIN_TIME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
