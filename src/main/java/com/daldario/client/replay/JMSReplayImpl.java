/*
 * Runs the replay client's lifecycle and its resumable, chunked download of a playback file from a
 * broker. start moves the state from CREATE_JUST to RUNNING by getting a shared client instance,
 * registering under the replay id and starting it; it then resolves broker routes and starts
 * scheduled work. A download picks a broker, then appends chunks to "<domain>_<version>.sys.pb"
 * and after each chunk writes the broker's next offset into a ".sys.pb.tmp" file, so a later call
 * resumes from that offset. The temp file is removed once the data file reaches the expected size.
 */
package com.daldario.client.replay;

import com.daldario.client.admin.JMSManagerImpl;
import com.daldario.client.common.ServiceState;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.factory.JMSClientInstance;
import com.daldario.client.factory.JMSClientManager;
import com.daldario.client.message.TopicMapping;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import com.daldario.client.remoting.exception.RemotingConnectException;
import com.daldario.client.remoting.exception.RemotingSendRequestException;
import com.daldario.client.remoting.exception.RemotingTimeoutException;
import com.daldario.client.remoting.exception.RemotingTooMuchRequestException;
import com.daldario.client.replay.common.DomainHistoryInfo;
import com.daldario.client.replay.common.PlaybackFileResult;
import com.daldario.client.utils.FileUtils;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JMSReplayImpl implements ReplayExtInner {

    /**
     * Log output goes under the JMSManagerImpl logger name.
     */
    private static Logger log = LoggerFactory.getLogger(JMSManagerImpl.class);

    /**
     * Lifecycle state: CREATE_JUST, then RUNNING on success, START_FAILED if startup throws
     * midway, SHUTDOWN_ALREADY after shutdown.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;
    private JMSClientInstance mQClientFactory;
    private JMSReplay jmsReplay;

    public JMSReplayImpl(JMSReplay jmsReplay) {
        this.jmsReplay = jmsReplay;
    }

    public void start(ClientConfig clientConfig, ReplayExtInner replayExtInner) throws JMSClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                if (Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    throw new JMSClientException("管理节点地址不能为空!", null);
                }
                log.info("the JMSReplay [{}] start beginning.", jmsReplay.getReplayId());
                // Set before the risky calls so that an exception thrown below leaves
                // START_FAILED, and any later start is rejected.
                this.serviceState = ServiceState.START_FAILED;
                // Create JMSClientInstance
                this.mQClientFactory = JMSClientManager.getInstance().getOrCreateMQClientInstance(clientConfig, this.jmsReplay.getClientRegisterType());
                // Register the Replay
                boolean registerOK = mQClientFactory.registerReplay(this.jmsReplay.getReplayId(), this);
                if (!registerOK) {
                    // Rolled back so start can be retried after choosing another replay id.
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new JMSClientException("The JMSManager adminId[" + this.jmsReplay.getReplayId() + "] has been created before, specify another name please.", null);
                }

                mQClientFactory.start();
                log.info("the JMSReplay [{}] start OK. ", this.jmsReplay.getReplayId());
                this.serviceState = ServiceState.RUNNING;
                break;
            case RUNNING:
            case START_FAILED:
            case SHUTDOWN_ALREADY:
                // A second start, or one after a failure or shutdown, always throws.
                throw new JMSClientException("The JMSManager service state not OK, maybe started once, "
                        + this.serviceState, null);
            default:
                break;
        }

        // Runs only when the CREATE_JUST branch completed, since the other listed states throw.
        this.updateBrokerInformation(this.jmsReplay.getDomain(), this.jmsReplay.getReplayId(),
                this.jmsReplay.getReplayGroup());

        this.mQClientFactory.startWorkScheduledTask();
    }

    public void shutdown() {
        switch (this.serviceState) {
            // Only a running instance unregisters and stops the client; in any other state the
            // call does nothing, so repeat calls are no-ops.
            case RUNNING:
                this.mQClientFactory.unRegisterReplay(this.jmsReplay.getReplayId());
                this.mQClientFactory.shutdown();
                log.info("the JMSManager [{}] shutdown OK", this.jmsReplay.getReplayId());
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * 下载回放文件
     *
     * @param filePath
     * @param domainHistoryInfo
     * @param totalSize
     * @return
     */
    public PlaybackFileResult downloadPlaybackFile(String filePath, DomainHistoryInfo domainHistoryInfo, long totalSize, long timeoutMillis) throws JMSClientException, IOException, InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, JMSBrokerException, RemotingTooMuchRequestException {
        return this.downloadPlaybackFileImpl(filePath, domainHistoryInfo, totalSize, timeoutMillis);
    }

    public void checkDomain(String domainName) throws JMSClientException {
        // Rejects a null or empty domain name before it is used for a lookup.
        if (Validators.isEmpty(domainName)) {
            throw new JMSClientException("The specified topicOrZoneName is blank", null);
        }
    }

    /**
     * 确保当前状态是RUNNING
     *
     * @throws JMSClientException
     */
    private void makeSureStateOK() throws JMSClientException {
        // Throws unless start has completed and shutdown has not run.
        if (this.serviceState != ServiceState.RUNNING) {
            throw new JMSClientException("The JMSManager service state not OK, "
                    + this.serviceState, null);
        }
    }

    /**
     * 下载回放文件实现
     *
     * @param filePath
     * @param domainHistoryInfo
     * @param totalSize
     * @param timeoutMillis
     * @return
     * @throws JMSClientException
     * @throws IOException
     * @throws JMSBrokerException
     * @throws RemotingTooMuchRequestException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public PlaybackFileResult downloadPlaybackFileImpl(String filePath, DomainHistoryInfo domainHistoryInfo, long totalSize, long timeoutMillis) throws JMSClientException, IOException, JMSBrokerException, RemotingTooMuchRequestException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        PlaybackFileResult playbackFileResult = null;
        // Download starts at offset 0 unless a temp file with a saved offset exists.
        long beginOffset = 0L;

        // Broker routes are looked up again on each download; the set is a HashSet, so "first" is
        // whichever element iteration yields, and an empty set makes next() throw
        // NoSuchElementException.
        Set<TopicBrokerInfo> brokerInfoSet = this.updateBrokerInformation(this.jmsReplay.getDomain(), this.jmsReplay.getReplayId(),
                this.jmsReplay.getReplayGroup());

        // 取第一个Broker
        String brokerAddress = this.mQClientFactory.getAddr(brokerInfoSet.iterator().next());
        // Later paths are built from what Validators returns, not from the caller's string.
        filePath = Validators.checkConsumerFilePath(filePath);

        long beginTimesStampPrev = System.currentTimeMillis();
        long endTimestamp = beginTimesStampPrev;
        long position = beginOffset;
        // The chunk size is read once per download, so changing it mid-download has no effect.
        long donwnloadSize = this.jmsReplay.getDownloadMaxSize();

        // For example, domain "d1" and version 3 give "d1_3", so data goes to d1_3.sys.pb and the
        // offset to d1_3.sys.pb.tmp.
        String fileName = this.jmsReplay.getDomain() + "_" + domainHistoryInfo.getVersion();

        String tempFilePathAndName = filePath + File.separatorChar + fileName + ".sys.pb.tmp";
        // 如果.tmp文件已存在，则读取最后一行偏移位置
        if (new File(tempFilePathAndName).exists()) {
            // Resume point: the last line of the temp file holds the broker's next offset from the
            // previous run.
            position = FileUtils.getLastLine(new File(tempFilePathAndName), StandardCharsets.UTF_8);
        }

        // Throws IOException when the data file already exists at exactly totalSize; a shorter
        // existing file is reused.
        File file = getPathFile(filePath, fileName, totalSize, false);
        // Append mode places resumed chunks after the bytes already on disk.
        try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            // Creates the temp file when missing or empty, so later offset writes have a target.
            File tempFile = getTempFile(filePath, fileName);

            // Progress is measured by the local file length, not by the broker offset; for
            // example, 1048576 of 4194304 bytes logs "25.00".
            while (file.length() < totalSize) {

                // 打印下载进度
                log.info("当前下载回放文件进度：【{}%】",String.format("%.2f",(file.length() * 100.0 / totalSize)));

                playbackFileResult = this.mQClientFactory.getJmsClientBrokerApi()
                        .downloadPlaybackFile(brokerAddress, this.jmsReplay.getDomain(),
                                domainHistoryInfo, position, donwnloadSize, timeoutMillis);

                FileUtils.writeFile(fileChannel, playbackFileResult.getBody());

                // The offset is saved right after each write, so an interrupted run resumes after
                // the last chunk written.
                position = playbackFileResult.getNextOffset();
                FileUtils.writeTempFile(tempFilePathAndName, Long.toString(position).getBytes());

                // Example: totalSize 10 MiB and chunk 4 MiB leave 2 MiB after two chunks, so
                // donwnloadSize drops to 2 MiB and one more request is made in the same pass. That
                // extra request asks for getDownloadMaxSize() bytes; the reduced size is only used
                // by later passes.
                if (totalSize - file.length() < donwnloadSize) {
                    donwnloadSize = totalSize - file.length();
                    playbackFileResult = this.mQClientFactory.getJmsClientBrokerApi()
                            .downloadPlaybackFile(brokerAddress, this.jmsReplay.getDomain(),
                                    domainHistoryInfo, position, this.jmsReplay.getDownloadMaxSize(), timeoutMillis);
                    FileUtils.writeFile(fileChannel, playbackFileResult.getBody());
                    position = playbackFileResult.getNextOffset();
                    // Records the nextOffset of this extra chunk.
                    FileUtils.writeTempFile(tempFilePathAndName, Long.toString(position).getBytes());

                    // 打印下载进度
                    log.info("当前下载回放文件进度：【{}%】",String.format("%.2f",(file.length() * 100.0 / totalSize)));
                }

                // The temp file goes only when the length equals totalSize exactly.
                if (tempFile.exists() && file.length() == totalSize) {
                    tempFile.delete();
                }

                // 判断是否超时
                endTimestamp = System.currentTimeMillis();
                // Elapsed time counts from the start of this call, so the limit covers the whole
                // download. Exceeding it throws, while the written data and saved offset stay on
                // disk for resuming.
                long costTime = endTimestamp - beginTimesStampPrev;
                if (this.jmsReplay.getPullPlaybackFileTimeoutMills() < costTime)
                    throw new RemotingTooMuchRequestException("pullPlaybackFile call timeout");
            }
        }

        // Status comes from the last chunk response.
        return new PlaybackFileResult(playbackFileResult.getStatus(), this.jmsReplay.getDomain(), domainHistoryInfo);
    }

    /**
     * With rename true the name is a random UUID plus the original suffix, so an existing file is
     * not overwritten; with false the fixed ".sys.pb" name is used.
     */
    private static File getPathFile(String path, String fileName, long fileSize, boolean rename) throws IOException {
        String newFileName = "";
        if (rename) {
            // 修改文件名称，防止重名覆盖
            newFileName = path + File.separatorChar + UUID.randomUUID().toString() + FileUtils.getFileSuffix(fileName);
        } else {
            newFileName = path + File.separatorChar + fileName + ".sys.pb";
        }
        File file = new File(newFileName);
        File fileParent = file.getParentFile();
        // Missing parent directories are created before the file itself.
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }

        if (file.exists()) {
            if (file.length() == fileSize)
                throw new IOException("文件 【" + path + File.separatorChar + fileName + "】已经存在 ");
        } else
            file.createNewFile();
        return file;
    }

    /**
     * Builds the same ".sys.pb.tmp" path as the download method and reuses a non-empty existing
     * file.
     */
    private static File getTempFile(String path, String fileName) throws IOException {
        String tempFileName = path + File.separatorChar + fileName + ".sys.pb.tmp";
        File tempFile = new File(tempFileName);
        File fileParent = tempFile.getParentFile();
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }

        if (tempFile.exists() && tempFile.length() > 0) {
            log.info("文件 【" + tempFileName + "】已经存在 ");
        } else
            tempFile.createNewFile();

        return tempFile;
    }

    /**
     * Builds the replay topic mapping from domain, id and group, asks the client instance for its
     * publish info and copies its broker entries into a new set.
     */
    private Set<TopicBrokerInfo> updateBrokerInformation(String Domain, String ReplayId,
                                                         String ReplayGroup) {
        Set<TopicBrokerInfo> brokerInfoSet = new HashSet<TopicBrokerInfo>();
        TopicMapping topicMapping = TopicMapping.getReplayTopicMapping(Domain, ReplayId, ReplayGroup);
        TopicPublishInfo topicPublishInfo = this.mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
        brokerInfoSet.addAll(topicPublishInfo.getTopicBrokerInfos());
        return brokerInfoSet;
    }

}
