package com.daldario.client.replay.common;

/**
 * One entry of a domain's history: when it was created and its version. A playback file is
 * asked for by this entry.
 */
public class DomainHistoryInfo {
    private final long createTime;
    private final int version;

    /**
     * Immutable. createTime and version together name the history entry a playback file is
     * requested for.
     */
    public DomainHistoryInfo(long createTime, int version) {
        this.createTime = createTime;
        this.version = version;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getVersion() {
        return version;
    }
}
