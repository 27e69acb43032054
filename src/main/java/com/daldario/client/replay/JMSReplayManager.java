package com.daldario.client.replay;

import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.replay.common.DomainHistoryInfo;
import com.daldario.client.replay.common.PlaybackFileResult;

import java.io.IOException;

/**
 * JMS回放功能接口
 *
 */
public interface JMSReplayManager {

    /**
     * 启动
     *
     * @throws JMSClientException
     */
    public void start() throws JMSClientException;

    /**
     * 关闭
     */
    public void shutdown();

    /**
     * 根据回放版本号下载回放文件
     *
     * @param path              需要下载到本地的文件路径，例如: d:
     * @param domainHistoryInfo 回放版本号信息，用于指定回放的数据
     * @param totalSize         回放文件总大小，回放文件支持断点续传，该参数用于指定下载总大小，与pullPlaybackFileTimeoutMills一起配合使用
     * @return 返回回放状态
     * @throws JMSClientException
     * @throws IOException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public PlaybackFileResult downloadPlaybackFile(String path, DomainHistoryInfo domainHistoryInfo, long totalSize)
            throws JMSClientException, IOException, InterruptedException, JMSBrokerException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, RemotingTooMuchRequestException;
}
