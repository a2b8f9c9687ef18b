/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README): only the members that
 * com.privevik.mq.api calls, written from those callers.
 */
package org.apache.rocketmq.client;

import org.apache.rocketmq.remoting.common.RemotingUtil;

/**
 * Settings shared by every client: the name server, the client's identity and the fork's login
 * settings (authID, authPWD, tenantID, clusterName, cipher, routeTag).
 */
public class ClientConfig {
    private String namesrvAddr = System.getProperty("rocketmq.namesrv.addr", System.getenv("NAMESRV_ADDR"));
    private String clientIP = RemotingUtil.getLocalAddress();
    private String instanceName = System.getProperty("rocketmq.client.name", "DEFAULT");
    private int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();
    private int clientWorkerThreads = 4;
    private boolean vipChannelEnabled = false;
    private String authID;
    private String authPWD;
    private String tenantID;
    private String clusterName;
    private String routeTag;
    private boolean enalbeCipher = false;

    /**
     * In this stub the id is always clientIP@instanceName; RocketMQ's own ClientConfig also
     * appends "@" and the unit name when a unit name is set.
     */
    public String buildMQClientId() {
        return getClientIP() + "@" + getInstanceName();
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    public void setNamesrvAddr(String namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
    }

    public int getClientWorkerThreads() {
        return clientWorkerThreads;
    }

    public void setClientWorkerThreads(int clientWorkerThreads) {
        this.clientWorkerThreads = clientWorkerThreads;
    }

    public boolean isVipChannelEnabled() {
        return vipChannelEnabled;
    }

    public void setVipChannelEnabled(boolean vipChannelEnabled) {
        this.vipChannelEnabled = vipChannelEnabled;
    }

    public String getAuthID() {
        return authID;
    }

    public void setAuthID(String authID) {
        this.authID = authID;
    }

    public String getAuthPWD() {
        return authPWD;
    }

    public void setAuthPWD(String authPWD) {
        this.authPWD = authPWD;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getRouteTag() {
        return routeTag;
    }

    public void setRouteTag(String routeTag) {
        this.routeTag = routeTag;
    }

    public boolean isEnalbeCipher() {
        return enalbeCipher;
    }

    public void setEnalbeCipher(boolean enalbeCipher) {
        this.enalbeCipher = enalbeCipher;
    }

    @Override
    public String toString() {
        return "ClientConfig [namesrvAddr=" + namesrvAddr + ", clientIP=" + clientIP + ", instanceName=" + instanceName
                + ", tenantID=" + tenantID + ", clusterName=" + clusterName + "]";
    }
}
