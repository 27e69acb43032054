/*
 * Watches one configuration file for changes by having commons-io poll its parent directory, and
 * passes each change to a FileListener built from the file name and the same ClientConfig.
 * registerFileChangeListener must run before start or stop, because both call methods on the
 * monitor field that it sets. The observer filter accepts only regular files whose name equals the
 * config file's name, so other entries in that directory are ignored.
 */
package com.daldario.client.config;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

/**
 * @Title: 监听客户端配置文件变化
 * @Package com.daldario.client.config
 */
public class FileMonitor {

    // 文件变更监听器
    private FileAlterationMonitor monitor = null;

    private static final Logger log = LoggerFactory.getLogger(FileMonitor.class);

    /**
     * 注册文件变化监听器
     * @param interval 监听器间隔时间,单位毫秒ms
     * @param clientConfig 客户端配置,含监听文件的路径
     */
    public void  registerFileChangeListener(long interval, ClientConfig clientConfig){
        try {
            File file = new File(clientConfig.getConfigPath());
            // The whole parent directory is what gets polled; the name filter below narrows events
            // to this one file.
            File dir = file.getParentFile();
            // 创建 FileAlterationObserver 过滤
            FileAlterationObserver observer = new FileAlterationObserver(dir,
                            FileFilterUtils.and(new IOFileFilter[]{
                                    FileFilterUtils.fileFileFilter(), FileFilterUtils.nameFileFilter(file.getName())
                            })
            );
            // 回调接口
            observer.addListener(new FileListener(file.getName(), clientConfig));
            // interval is the polling period in milliseconds, and no polling happens until start
            // is called.
            monitor = new FileAlterationMonitor(interval, new FileAlterationObserver[]{observer});
        }catch (Exception e){
            // Failures are only logged, so the caller gets no exception and monitor is left
            // unassigned by this call.
            log.error("register file change listener error! e:{}", e);
        }
    }

    /**
     * 停止监听
     * @throws Exception
     */
    public void stop() throws Exception {
        monitor.stop();
    }

    /**
     * 启动监听
     * @throws Exception
     */
    public void start() throws Exception {
        monitor.start();
    }
}
