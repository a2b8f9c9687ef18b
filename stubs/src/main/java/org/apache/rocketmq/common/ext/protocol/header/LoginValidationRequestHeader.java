/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.ext.protocol.header;

import org.apache.rocketmq.remoting.CommandCustomHeader;

/**
 * Header of the name server login request (code 501).
 */
public class LoginValidationRequestHeader implements CommandCustomHeader {
    private String authID;
    private String authPWD;
    private String tenantID;
    private String clusterName;

    @Override
    public void checkFields() {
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
}
