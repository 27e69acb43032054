/*
 * Public replay client that holds settings for one replay participant (group, id, timeouts,
 * download chunk size) and hands lifecycle and download calls to a JMSReplayImpl built with a
 * reference to itself. The impl reads these settings back through the getters here, so values
 * changed before start or before a download take effect in that call. start must succeed before
 * downloadPlaybackFile.
 */
package com.daldario.client.replay;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.replay.common.DomainHistoryInfo;
import com.daldario.client.replay.common.PlaybackFileResult;
import com.daldario.client.utils.MessageIdUtils;
import com.daldario.client.utils.Validators;

import java.io.IOException;

public class JMSReplay extends ClientConfig implements JMSReplayManager {

    private final JMSReplayImpl jmsReplay;

    private String replayGroup;

    private String replayId;

    private ClientRegisterType clientRegisterType = ClientRegisterType.REPLAY;

    private long domainHistoryTimeoutMills = 3000L;
    /**
     * 300000 ms, that is five minutes, is the total time budget for one download; the impl
     * compares elapsed time against it after each chunk.
     */
    private long pullPlaybackFileTimeoutMills = 300000L;
    /**
     * 4194304 bytes, that is 4 MiB, is the amount requested from the broker per download call.
     */
    private long downloadMaxSize = 4194304L;

    /**
     * Default constructor.
     */
    public JMSReplay() {
        this("DEFAULT_REPLAY_GROUP");
    }

    public JMSReplay(String replayGroup) {
        // The impl only stores this reference here; it reads fields through getters later, so
        // creating it before they are assigned is harmless.
        this.jmsReplay = new JMSReplayImpl(this);
        this.replayGroup = replayGroup;
        // The id is the key for registration at start; a duplicate id makes start throw.
        this.replayId = MessageIdUtils.getRandomUUID(16);
        userProxy(9);
    }

    @Override
    public void start() throws JMSClientException {
        // Settings come from the inherited ClientConfig; the impl also receives itself as the
        // internal interface argument.
        jmsReplay.start(getClientConfig(), jmsReplay);
    }

    @Override
    public void shutdown() {
        jmsReplay.shutdown();
    }

    @Override
    public PlaybackFileResult downloadPlaybackFile(String path, DomainHistoryInfo domainHistoryInfo, long totalFileSize) throws JMSClientException, IOException, InterruptedException, JMSBrokerException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, RemotingTooMuchRequestException {
        // The same value is passed as the per-request timeout, while the impl also uses it as the
        // overall elapsed-time limit.
        return jmsReplay.downloadPlaybackFile(path, domainHistoryInfo, totalFileSize, this.pullPlaybackFileTimeoutMills);
    }

    public String getReplayGroup() {
        return replayGroup;
    }

    public void setReplayGroup(String replayGroup) {
        this.replayGroup = replayGroup;
    }

    public String getReplayId() {
        return replayId;
    }

    public void setReplayId(String replayId) {
        // Read at start for registration and at shutdown for unregistration.
        this.replayId = replayId;
    }

    public ClientRegisterType getClientRegisterType() {
        return clientRegisterType;
    }

    public long getDomainHistoryTimeoutMills() {
        return domainHistoryTimeoutMills;
    }

    public void setDomainHistoryTimeoutMills(long domainHistoryTimeoutMills) {
        this.domainHistoryTimeoutMills = domainHistoryTimeoutMills;
    }


    public long getDownloadMaxSize() {
        return downloadMaxSize;
    }

    public void setDownloadMaxSize(long downloadMaxSize) throws JMSClientException {
        // Validation runs first, so a rejected value throws and the previous size stays in effect.
        Validators.checkPullReplayFileMessage(downloadMaxSize);
        this.downloadMaxSize = downloadMaxSize;
    }

    public long getPullPlaybackFileTimeoutMills() {
        return pullPlaybackFileTimeoutMills;
    }

    public void setPullPlaybackFileTimeoutMills(long pullPlaybackFileTimeoutMills) {
        // Also bounds the total time of a whole download, not only each request.
        this.pullPlaybackFileTimeoutMills = pullPlaybackFileTimeoutMills;
    }
}
