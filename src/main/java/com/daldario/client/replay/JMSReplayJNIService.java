package com.daldario.client.replay;

public class JMSReplayJNIService {
    public JMSReplayJNIService() {
        // Needs the native library "jniplay" on java.library.path. Without it the constructor
        // throws UnsatisfiedLinkError.
        System.loadLibrary("jniplay");
    }

    /**
     * @param configFile  回放配置文件
     * @return            回放上下文句柄
     */
    public native int initContext(String configFile);

    /**
     * @param filter 1 - 域名匹配过滤
     *               2 - 时间范围过滤
     *               4 - 全量过滤
     *               ...
     *               1 | 2 - 仅进行域名+时间过滤
     *               1 | 2 | 4 - 进行域名+时间以及全量过滤
     * @param callback
     * @return
     */
    public native int buildQueryIndex(int filter, CreateIndexCallBack callback);

    /**
     * 按照域名回放数据
     * @param replayDomainName 需要回放的域名
     * @param playbackCnt 回放次数
     * @return
     */
    public native ReplayResult replayByDomain(String replayDomainName, int playbackCnt);

    /**
     * 按照回放单时间戳回放数据
     * @param timestamp 单时间戳
     * @param playbackCnt 回放次数
     * @return
     */
    public native ReplayResult replayByTime(long timestamp, int playbackCnt);

    /**
     * 按照回放时间范围回放数据
     * @param startTime 起始时间　
     * @param endTime   结束时间
     * @param playbackCnt 回放次数
     * @return
     */
    public native ReplayResult replayByTimeRange(long startTime, long endTime, int playbackCnt);

    /**
     * 按照步长回放数据
     * @param stepLength 步长，每步为 30 秒
     * @param playbackCnt 回放次数
     * @return
     */
    public native ReplayResult replayByStepLength(int stepLength, int playbackCnt);

    /**
     * 按照回放加速比回放数据
     * @param speedUpRatio
     * @param playbackCnt 回放次数
     * @return
     */
    public native ReplayResult replayBySpeedUpRatio(int speedUpRatio, int playbackCnt);

    /**
     * 按照回放批次号回放数据
     * @param playbackBatchNo 回放批次号
     * @param playbackCnt 回放次数
     * @return
     */
    public native ReplayResult replayByBatchNo(int playbackBatchNo, int playbackCnt);

    /**
     * Frees the native context set up by initContext. Call it once replay is done.
     */
    public native int destroyContext();
}
