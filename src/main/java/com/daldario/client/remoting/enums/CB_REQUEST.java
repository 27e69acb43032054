/*
 * Integer command codes the client sends to the broker, plus a mapping that picks the legacy or
 * JMS code for the request/response-mode commands. The choice depends on the global
 * NettySystemConfig.jmsRequestResponseMode flag. belongTo checks an arbitrary code against the
 * constants by reflection.
 */
package com.daldario.client.remoting.enums;

import com.daldario.client.remoting.common.NettySystemConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Optional;

public interface CB_REQUEST {

    int CB_REQ_REGISTER_CLIENT = 1001;
    int CB_REQ_UNREGISTER_CLIENT = 1002;
    int CB_REQ_REGISTER_PRODUCER = 1003;
    int CB_REQ_UNREGISTER_PRODUCER = 1004;
    int CB_REQ_REGISTER_CONSUMER = 1005;
    int CB_REQ_UNREGISTER_CONSUMER = 1006;
    int CB_REQ_SEND_MESSAGE = 1007;
    int CB_REQ_PULL_MESSAGE = 1008;
    int CB_REQ_HEARTBEAT = 1009;
    int CB_REQ_CONSUMER_ACK = 1010;
    int CB_REQ_BATCH_PUSH_MSG = 1011;
    int CB_REQ_SEND_FILE = 1012;
    int CB_REQ_DOWNLOAD_FILE = 1013;
    int CB_REQ_FILE_MESSAGE = 1014;
    /**
     * Legacy request/response-mode codes 1015–1019, paired in order with the JMS codes 1401–1405
     * below by RequestResponseModeReq.
     */
    int CB_REQ_REGISTER_REQUESTOR = 1015;
    int CB_REQ_UNREGISTER_REQUESTOR = 1016;
    int CB_REQ_REGISTER_REPLIER = 1017;
    int CB_REQ_UNREGISTER_REPLIER = 1018;
    int CB_REQ_REQUESTOR_REQ = 1019;
    int CB_REQ_REGISTER_CONNECT = 1020;
    int CB_REQ_UNREGISTER_CONNECT = 1021;

    int CB_REQ_REGISTER_JMS_REQUESTOR = 1401;
    int CB_REQ_UNREGISTER_JMS_REQUESTOR = 1402;
    int CB_REQ_REGISTER_JMS_REPLIER = 1403;
    int CB_REQ_UNREGISTER_JMS_REPLIER = 1404;
    int CB_REQ_REQUESTOR_JMS_REQ = 1405;

    int CB_REQ_QUERY_PRIOR_OFFSETS = 1406;
    int CB_REQ_GET_OFFSET_BY_TIME = 1407;
    int CB_REQ_DOWNLOAD_PLAYBACK_FILE = 1408;


    /**
     * Each entry holds both codes of a pair, so callers can send whichever one the mode flag
     * selects.
     */
    enum RequestResponseModeReq {
        REGISTER_REQUESTOR(1015, 1401),
        UNREGISTER_REQUESTOR(1016, 1402),
        REGISTER_REPLIER(1017, 1403),
        UNREGISTER_REPLIER(1018, 1404),
        REQUESTOR_REQ(1019, 1405),
        ;

        private int old;
        private int jms;

        RequestResponseModeReq(int old, int jms) {
            this.old = old;
            this.jms = jms;
        }

        /**
         * Accepts either code of a pair. For example, getCmd(1401) finds REGISTER_REQUESTOR and
         * returns 1015 when the flag is false, or 1401 when it is true. With assertions enabled,
         * an unmatched code fails the assert; otherwise any.get() throws NoSuchElementException.
         */
        public static int getCmd(int requestResponseModeCmd) {
            RequestResponseModeReq[] values = RequestResponseModeReq.values();
            Optional<RequestResponseModeReq> any =
                    Arrays.stream(values).filter(v -> v.old == requestResponseModeCmd || v.jms == requestResponseModeCmd).findAny();
            assert any.isPresent();
            return NettySystemConfig.jmsRequestResponseMode ? any.get().jms : any.get().old;
        }

        /**
         * Reads the flag on every call, so the result follows later changes to the mode.
         */
        public int getCmd() {
            return NettySystemConfig.jmsRequestResponseMode ? this.jms : this.old;
        }

        public int getOld() {
            return old;
        }

        public int getJms() {
            return jms;
        }
    }

    // true if the type equals one of the request codes declared above
    public static boolean belongTo(int type) {
        // getFields returns the interface's public static int constants only; the nested enum is
        // not a field.
        Field[] fields = CB_REQUEST.class.getFields();

        for (int i = 0; i < fields.length; i++) {
            try {
                // For a static field the argument to get is ignored. The value comes back as a
                // boxed Integer and type is boxed too, so equals compares the numbers.
                Object value = fields[i].get(fields[i].getName());
                if (value.equals(type)) {
                    return true;
                }
            } catch (IllegalAccessException e) {
                // A failed read is printed and skipped, and the loop goes on with the remaining
                // fields.
                e.printStackTrace();
            }
        }
        return false;
    }

}
