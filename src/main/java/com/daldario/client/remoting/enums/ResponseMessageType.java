/*
 * Lists two response message kinds, BUFF and FILE, with no behaviour attached here.
 */
package com.daldario.client.remoting.enums;

public enum ResponseMessageType {
    BUFF , FILE
}
