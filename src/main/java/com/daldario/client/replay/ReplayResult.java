package com.daldario.client.replay;

/**
 * Result of a local replay (JMSReplayJNIService): a status plus how many indexed messages were
 * replayed and their size in bytes, counting every playback. The native library fills the fields.
 */
public class ReplayResult {
    /**
     * No setters and not final: the native library writes these fields by name, so renaming one
     * breaks replay results.
     */
    private ReplayStatus replayStatus;
    private long replayCount;
    private long replaySize;

    public ReplayStatus getReplayStatus() {
        return replayStatus;
    }

    public long getReplayCount() {
        return replayCount;
    }

    public long getReplaySize() {
        return replaySize;
    }

    @Override
    public String toString() {
        return "ReplayResult{" +
                "replayStatus=" + replayStatus +
                ", replayCount=" + replayCount +
                ", replaySize=" + replaySize +
                '}';
    }
}
