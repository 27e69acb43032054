/*
 * Pairs an attribute count with a byte array, storing both as given. toString passes the bytes to
 * MessageUtils.ByteToObject and prints its result.
 */
package com.daldario.client.remoting.common;

import com.daldario.client.common.MessageUtils;

public class MessageAttr {

    /**
     * Set independently of attrData, so nothing keeps it matching the bytes held.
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
        return "MessageAttr{" +
                "attrCount=" + attrCount +
                ", attrData=" + MessageUtils.ByteToObject(attrData)+
                '}';
    }
}
