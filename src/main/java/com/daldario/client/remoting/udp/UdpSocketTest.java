/*
 * Manual entry point that starts a UDP remoting client, encodes one unregister-consumer command
 * with fixed sample field values and sends it one-way to the host and port read from system
 * properties. It then opens a connection to the same address and closes its channel; any exception
 * is only printed.
 */
package com.daldario.client.remoting.udp;

import com.daldario.client.remoting.common.CommonMessage;
import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.netty.MessageEncoderUtils;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.remoting.protocol.RemotingCommand;

/**
 * Manual one-shot UDP send of a single command to the host and port given by the system properties
 * udpSocketTest.host and udpSocketTest.port, run through main.
 */
public class UdpSocketTest {
    private static final String host = System.getProperty("udpSocketTest.host");
    /**
     * Defaults to 0 when the property is absent; an absent host property leaves host null, so the
     * address becomes "null:0".
     */
    private static final int port = Integer.getInteger("udpSocketTest.port", 0);

    public static void main(String[] args) {
        try {
            NettyClientConfig clientConfig = new NettyClientConfig();
            // Must be set before the client is built, since the client is created from this
            // config.
            clientConfig.setProtocolType(ProtocolType.UDP);

            UdpRemotingClient client = new UdpRemotingClient(clientConfig);
            // The client has to be started before any invoke call below.
            client.start();

            CommonMessage commonMessage = new CommonMessage();
            commonMessage.setCommandType(CB_REQUEST.CB_REQ_UNREGISTER_CONSUMER);
            commonMessage.setClientId("clientId");
            commonMessage.setIdentifier(888888L);
            commonMessage.setGroupName("consumerGroupName");
            commonMessage.setTopicOrQueue("myTopic");
            commonMessage.setConsumerId("consumerId");

            String addr = host + ":" + port;

            // Converts the message into the wire command that the client sends.
            RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
            // Passes 300 ms as the timeout for this one-way send.
            client.invokeOneway(addr, remotingCommand, 300L);

            client.getAndCreateConnection(addr);
            // Closes the channel for the address just used, ending the run.
            client.closeChannel(addr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
