/*
 * Names the two sources of response codes, each with its own separate numbering.
 */
package com.daldario.client.remoting.enums;

public enum ResponseCodeType {
    NAMESVR, BROKER
}
