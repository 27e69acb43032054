package com.daldario.client.producer;

/**
 * One part of a file sent in parts: its number and the byte range [startPosition, endPosition).
 */
public class SplitFileData {
    private final int index;
    private final long startPosition;
    private final long endPosition;

    /**
     * Values are taken as given. Length is end minus start: 4194304 to 8388608 is 4194304 bytes.
     */
    public SplitFileData(int index, long startPosition, long endPosition) {
        this.index = index;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public int getIndex() {
        return index;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }
}
