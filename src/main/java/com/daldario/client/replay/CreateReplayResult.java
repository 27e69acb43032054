/*
 * Mutable holder for the outcome of creating a replay: a ReplayStatus plus the name and version of
 * the domain it concerns, filled through setters and rendered by toString.
 */
package com.daldario.client.replay;

public class CreateReplayResult {
    private ReplayStatus replayStatus;
    private String domainName;
    /**
     * Primitive int, so it reads 0 until setDomainVersion is called.
     */
    private int domainVersion;

    public ReplayStatus getReplayStatus() {
        return replayStatus;
    }

    public void setReplayStatus(ReplayStatus replayStatus) {
        this.replayStatus = replayStatus;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public int getDomainVersion() {
        return domainVersion;
    }

    public void setDomainVersion(int domainVersion) {
        this.domainVersion = domainVersion;
    }

    @Override
    public String toString() {
        return "CreateReplayResult{" +
                "replayStatus=" + replayStatus +
                ", domainName='" + domainName + '\'' +
                ", domainVersion=" + domainVersion +
                '}';
    }
}
