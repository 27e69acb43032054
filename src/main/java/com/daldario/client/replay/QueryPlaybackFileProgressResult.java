/*
 * Mutable holder for the answer to a playback-file progress query, carrying a ReplayStatus, the
 * domain's history record, the domain name, a progress value and a total size. Callers can build
 * an empty result, a status-only result or a fully populated one. The setters can fill in or
 * overwrite any field afterwards.
 */
package com.daldario.client.replay;

import com.daldario.client.replay.common.DomainHistoryInfo;

public class QueryPlaybackFileProgressResult {
    private ReplayStatus replayStatus;
    private DomainHistoryInfo domainHistoryInfo;
    private String domain;
    private int progress;
    private long totalSize;

    public QueryPlaybackFileProgressResult(){
        super();
    }
    /**
     * Leaves every other field at its default: null for domainHistoryInfo and domain, and 0 for
     * progress and totalSize.
     */
    public QueryPlaybackFileProgressResult(ReplayStatus replayStatus){
        super();
        this.replayStatus = replayStatus;
    }
    /**
     * Stores all five arguments as given, with no checks; the implicit super() call has the same
     * effect as the explicit one in the other constructors.
     */
    public QueryPlaybackFileProgressResult(ReplayStatus replayStatus, DomainHistoryInfo domainHistoryInfo, String domain, int progress, long totalSize) {
        this.replayStatus = replayStatus;
        this.domainHistoryInfo = domainHistoryInfo;
        this.domain = domain;
        this.progress = progress;
        this.totalSize = totalSize;
    }

    public ReplayStatus getReplayStatus() {
        return replayStatus;
    }

    public void setReplayStatus(ReplayStatus replayStatus) {
        this.replayStatus = replayStatus;
    }

    public DomainHistoryInfo getDomainHistoryInfo() {
        return domainHistoryInfo;
    }

    public void setDomainHistoryInfo(DomainHistoryInfo domainHistoryInfo) {
        this.domainHistoryInfo = domainHistoryInfo;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public String toString() {
        // domainHistoryInfo is printed through its own toString, so that part of the text depends
        // on DomainHistoryInfo.
        return "QueryPlaybackFileProgressResult{" +
                "replayStatus=" + replayStatus +
                ", domainHistoryInfo=" + domainHistoryInfo +
                ", domain='" + domain + '\'' +
                ", progress=" + progress +
                ", totalSize=" + totalSize +
                '}';
    }
}
