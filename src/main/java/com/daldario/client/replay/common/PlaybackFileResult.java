/*
 * Holds either one downloaded chunk of a playback file, with its bytes and the offset to ask for
 * next, or the outcome of a whole download, with its status, domain and history entry. The
 * constructors match these uses: empty for a chunk filled in by setters, status only, or status
 * with domain and history. Only status, body and nextOffset have setters, so domain and history
 * are fixed once built.
 */
package com.daldario.client.replay.common;

import com.daldario.client.consumer.DownloadFileStatus;

/**
 * One chunk of a playback file (its bytes and the offset of the next chunk), or the outcome of a
 * whole download: its status, domain and history version.
 */
public class PlaybackFileResult {
    private DownloadFileStatus status;
    private byte[] body;
    private long nextOffset;
    private String domain;
    private DomainHistoryInfo domainHistoryInfo;

    public PlaybackFileResult() {
    }

    public PlaybackFileResult(DownloadFileStatus status) {
        this.status = status;
    }

    public PlaybackFileResult(DownloadFileStatus status, String domain, DomainHistoryInfo domainHistoryInfo) {
        this.status = status;
        this.domain = domain;
        this.domainHistoryInfo = domainHistoryInfo;
    }

    public DownloadFileStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadFileStatus status) {
        this.status = status;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(long nextOffset) {
        this.nextOffset = nextOffset;
    }

    public String getDomain() {
        return domain;
    }

    public DomainHistoryInfo getDomainHistoryInfo() {
        return domainHistoryInfo;
    }

    @Override
    public String toString() {
        // The body and offset are left out, so logging a chunk never prints its bytes; the history
        // entry prints as Object's default text because DomainHistoryInfo has no toString.
        return "PlaybackFileResult [status=" + status + ", domain=" + domain + ", domainHistoryInfo=" + domainHistoryInfo + "]";
    }
}
