/*
 * Mutable holder pairing an attribute count with a raw byte array.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.common.MessageUtils;

public class MessageAttr {

    /**
     * Kept apart from attrData; nothing here checks that it matches the array's contents.
     */
    private int attrCount;

    private byte[] attrData;

    public int getAttrCount() {
        return attrCount;
    }

    public void setAttrCount(int attrCount) {
        this.attrCount = attrCount;
    }

    public byte[] getAttrData() {
        return attrData;
    }

    public void setAttrData(byte[] attrData) {
        this.attrData = attrData;
    }

    @Override
    public String toString() {
        // The bytes go through MessageUtils.ByteToObject, so the output shows the resulting object
        // rather than an array reference.
        return "MessageAttr{" +
                "attrCount=" + attrCount +
                ", attrData=" + MessageUtils.ByteToObject(attrData) +
                '}';
    }
}
