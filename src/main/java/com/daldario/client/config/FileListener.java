/*
 * Reloads the client XML configuration into a shared ClientConfig whenever commons-io reports a
 * file change. The FileAlterationObserver this listener is registered with calls onFileChange; the
 * file is parsed into a fresh ClientConfigContent by XmlUtils.load and passed to
 * resetClientConfig, which mutates the ClientConfig instance given to the constructor. onStart and
 * onStop are empty overrides.
 */
package com.daldario.client.config;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileListener extends FileAlterationListenerAdaptor {
    private static final Logger log = LoggerFactory.getLogger(FileListener.class);

    // 监听的配置文件名
    private String fileName;
    // 需要随配置文件更新的客户端配置
    private ClientConfig clientConfig;

    /**
     * Keeps the given ClientConfig reference, so each reload changes that very object.
     */
    public FileListener(String fileName, ClientConfig clientConfig) {
        this.fileName = fileName;
        this.clientConfig = clientConfig;
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
    }
    @Override
    public void onStop(FileAlterationObserver observer) {
    }

    /**
     * Runs on each detected modification. Any exception from reading, parsing or an invalid
     * address in resetClientConfig is caught and logged, so the observer keeps running; fields
     * assigned before a failure stay changed.
     */
    @Override
    public void onFileChange(File file) {
        log.info("config File changed! reload ans: {}",file.getName());
        // A fresh object per change, so values from an earlier load do not carry into this one.
        ClientConfigContent configContent =new ClientConfigContent();
        try {
            InputStream inputStream = new FileInputStream(file);
            XmlUtils.load(configContent, inputStream);
            if (configContent != null) {
                // 把新的配置文件内容更新到 clientConfig 对象里面
                clientConfig.resetClientConfig(configContent);
                log.info("配置文件改变后的配置信息:{}",clientConfig.toString());
            }
        } catch (Exception e) {
            log.error("转换客户端配置文件【{}】异常 【{}】" , file.getName() , e);
        }
    }
}
