/*
 * Int constants named CB_RSP_*, each written as 1500 plus an offset; offsets run 1 to 19 without
 * gaps, so the values span 1501 to 1519 in declaration order.
 */
package com.pelbevia.client.remoting.enums;

public interface CB_RESPONSE {
    int CB_RSP_REGISTER_CLIENT = 1500 + 1;
    int CB_RSP_UNREGISTER_CLIENT = 1500 + 2;
    int CB_RSP_REGISTER_PRODUCER = 1500 + 3;
    int CB_RSP_UNREGISTER_PRODUCER = 1500 + 4;
    int CB_RSP_REGISTER_CONSUMER = 1500 + 5;


    /**
     * The blank lines above break nothing: this value is 1506, right after 1505.
     */
    int CB_RSP_UNREGISTER_CONSUMER = 1500 + 6;
    int CB_RSP_SEND_MESSAGE_ACK = 1500 + 7;
    int CB_RSP_PULL_MESSAGE = 1500 + 8;

    int CB_RSP_HEARTBEAT = 1500 + 9;  //BROKER-CLIENT HEATBEAT
    int CB_RSP_BATCH_PUSH_MSG_ACK = 1500 + 10;
    int CB_RSP_SEND_FILE = 1500 + 11;
    int CB_RSP_CONSUME_FILE = 1500 + 12;
    int CB_RSP_DOWNLOAD_FILE = 1500 + 13;
    int CB_RSP_FILE_MESSAGE_ACK = 1500 + 14;
    int CB_RSP_REGISTER_REQUESTOR = 1500 + 15;
    int CB_RSP_UNREGISTER_REQUESTOR = 1500 + 16;
    int CB_RSP_REGISTER_REPLIER = 1500 + 17;
    int CB_RSP_UNREGISTER_REPLIER = 1500 + 18;
    /**
     * Highest value, 1519; adding 1500 + 20 next keeps the sequence unbroken.
     */
    int CB_RSP_REQUESTOR_REQ = 1500 + 19;
}
