/*
 * Reads remoting tuning values from JVM system properties once, when the class is initialized.
 * These cover socket send and receive buffer sizes, semaphore values for asynchronous and one-way
 * calls, worker thread and event loop group counts, and a request-response mode flag. Each value
 * falls back to a default string when its property is absent.
 */
package com.daldario.client.remoting.common;

public class NettySystemConfig {

    public static final String COM_ROCKETMQ_REMOTING_SOCKET_SNDBUF_SIZE = "jms.socket.sndbuf.size";
    public static final String COM_ROCKETMQ_REMOTING_SOCKET_RCVBUF_SIZE = "jms.socket.rcvbuf.size";
    public static final String COM_ROCKETMQ_REMOTING_CLIENT_ASYNC_SEMAPHORE_VALUE =
            "jms.clientAsyncSemaphoreValue";
    public static final String COM_ROCKETMQ_REMOTING_CLIENT_ONEWAY_SEMAPHORE_VALUE =
            "jms.clientOnewaySemaphoreValue";
    public static final String COM_ROCKETMQ_REMOTING_CLIENT_WORKER__THREADS =
            "jms.workerThreads";
    public static final String COM_ROCKETMQ_REMOTING_CLIENT_NIOEVENTLOOP_GROUPS =
            "jms.nioEventLoopGroups";
    public static final String JMS_REQUEST_RESPONSE_MODE =
            "jms.requestResponseMode";

    /**
     * Parsed during class initialization, so the property must be set before this class is first
     * used. A non-numeric value makes Integer.parseInt throw NumberFormatException, which fails
     * class initialization.
     */
    public static final int CLIENT_ASYNC_SEMAPHORE_VALUE =
            Integer.parseInt(System.getProperty(COM_ROCKETMQ_REMOTING_CLIENT_ASYNC_SEMAPHORE_VALUE, "65535"));


    public static final int CLIENT_ONEWAY_SEMAPHORE_VALUE =
            Integer.parseInt(System.getProperty(COM_ROCKETMQ_REMOTING_CLIENT_ONEWAY_SEMAPHORE_VALUE, "65535"));

    /**
     * Unlike the final values, these static fields can be reassigned by code after startup.
     */
    public static int socketSndbufSize = Integer.parseInt(System
            .getProperty(COM_ROCKETMQ_REMOTING_SOCKET_SNDBUF_SIZE, "65535"));

    public static int socketRcvbufSize = Integer.parseInt(System
            .getProperty(COM_ROCKETMQ_REMOTING_SOCKET_RCVBUF_SIZE, "65535"));
    public static int clientWorkerThreads = Integer.parseInt(System
            .getProperty(COM_ROCKETMQ_REMOTING_CLIENT_WORKER__THREADS, "4"));
    public static int clientNioEventLoopGroups = Integer.parseInt(System
            .getProperty(COM_ROCKETMQ_REMOTING_CLIENT_NIOEVENTLOOP_GROUPS, "1"));
    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case; any other value gives false
     * rather than an error.
     */
    public static final boolean jmsRequestResponseMode = Boolean.parseBoolean(System
            .getProperty(JMS_REQUEST_RESPONSE_MODE,"false"));
    
}
