package com.daldario.client.remoting.common;

import com.daldario.client.remoting.netty.ProtocolType;

/**
 * Transport settings of one client: TCP or UDP, the speed limit in kb/s (0 is none) and the TLS
 * settings (sslFlag 1 turns TLS on; certificate file, its password and the CA file).
 */
public class NettyClientConfig {
    /**
     * TCP unless set otherwise. The numeric fields start at 0, so there is no speed limit and TLS
     * is off until configured.
     */
    private ProtocolType protocolType = ProtocolType.TCP;
    private int speedLimit;
    private int sslFlag;
    private String sslCertFileName;
    private String sslCertPwd;
    private String sslCAFileName;

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    /**
     * Read by NettyRemotingClient.start; NettyRemotingClient.setSpeedLimit writes here only before
     * start.
     */
    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getSslFlag() {
        return sslFlag;
    }

    public void setSslFlag(int sslFlag) {
        this.sslFlag = sslFlag;
    }

    public String getSslCertFileName() {
        return sslCertFileName;
    }

    public void setSslCertFileName(String sslCertFileName) {
        this.sslCertFileName = sslCertFileName;
    }

    public String getSslCertPwd() {
        return sslCertPwd;
    }

    public void setSslCertPwd(String sslCertPwd) {
        this.sslCertPwd = sslCertPwd;
    }

    public String getSslCAFileName() {
        return sslCAFileName;
    }

    public void setSslCAFileName(String sslCAFileName) {
        this.sslCAFileName = sslCAFileName;
    }
}
