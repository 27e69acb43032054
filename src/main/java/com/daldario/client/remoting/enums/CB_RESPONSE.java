/*
 * Integer response codes the broker returns to the client, with an enum that maps
 * request/response-mode replies between legacy and JMS codes under the same global flag as the
 * request side. The requestor/replier replies sit 500 above their request codes, for example
 * 1015→1515 and 1401→1901.
 */
package com.daldario.client.remoting.enums;

import com.daldario.client.remoting.common.NettySystemConfig;

import java.util.Arrays;
import java.util.Optional;

/**
 * 客户端与 broker 之间命令 response
 */
public interface CB_RESPONSE {

    int CB_RSP_REGISTER_CLIENT = 1501;
    int CB_RSP_UNREGISTER_CLIENT = 1502;
    int CB_RSP_REGISTER_PRODUCER = 1503;
    int CB_RSP_UNREGISTER_PRODUCER = 1504;
    int CB_RSP_REGISTER_CONSUMER = 1505;
    int CB_RSP_UNREGISTER_CONSUMER = 1506;
    int CB_RSP_SEND_MESSAGE_ACK = 1507;
    int CB_RSP_PULL_MESSAGE = 1508;
    int CB_RSP_HEARTBEAT = 1509;
    int CB_RSP_BATCH_PUSH_MSG_ACK = 1510;
    int CB_RSP_SEND_FILE = 1511;
    int CB_RSP_CONSUME_FILE = 1512;
    int CB_RSP_DOWNLOAD_FILE = 1513;
    int CB_RSP_FILE_MESSAGE_ACK = 1514;
    int CB_RSP_REGISTER_REQUESTOR = 1515;
    int CB_RSP_UNREGISTER_REQUESTOR = 1516;
    int CB_RSP_REGISTER_REPLIER = 1517;
    int CB_RSP_UNREGISTER_REPLIER = 1518;
    int CB_RSP_REQUESTOR_REQ = 1519;
    int CB_RSP_ACK_MSGCOUNT = 1520;
    int CB_RSP_REGISTER_CONNECT_ACK = 1521;
    int CB_RSP_UNREGISTER_CONNECT_ACK = 1522;

    int CB_RSP_REGISTER_JMS_REQUESTOR = 1901;
    int CB_RSP_UNREGISTER_JMS_REQUESTOR = 1902;
    int CB_RSP_REGISTER_JMS_REPLIER = 1903;
    int CB_RSP_UNREGISTER_JMS_REPLIER = 1904;
    int CB_RSP_REQUESTOR_JMS_REQ = 1905;
    int CB_RSP_TOPIC_QUERY_PRIORITY = 1906;
    int CB_RSP_GET_OFFSET_BY_TIME = 1907;
    int CB_RSP_DOWNLOAD_PLAYBACK_FILE = 1908;


    /**
     * Pairs each legacy reply code with its JMS counterpart.
     */
    enum RequestResponseModeRes {
        REGISTER_REQUESTOR(1515, 1901),
        UNREGISTER_REQUESTOR(1516, 1902),
        REGISTER_REPLIER(1517, 1903),
        UNREGISTER_REPLIER(1518, 1904),
        /**
         * Both codes are 1519, so this entry yields 1519 in either mode.
         */
        REQUESTOR_REQ(1519, 1519),
        ;

        private int old;
        private int jms;

        RequestResponseModeRes(int old, int jms) {
            this.old = old;
            this.jms = jms;
        }

        /**
         * Works the same as the request enum: getCmd(1901) returns 1515 when the flag is false, or
         * 1901 when it is true. getCmd(1905) matches no entry, so it fails the assert or throws on
         * get.
         */
        public static int getCmd(int requestResponseModeResCmd) {
            Optional<RequestResponseModeRes> any =
                    Arrays.stream(RequestResponseModeRes.values()).filter(requestResponseModeRes ->
                            requestResponseModeRes.old == requestResponseModeResCmd || requestResponseModeRes.jms == requestResponseModeResCmd)
                            .findAny();
            assert any.isPresent();
            return NettySystemConfig.jmsRequestResponseMode ? any.get().jms : any.get().old;
        }

    }

}
