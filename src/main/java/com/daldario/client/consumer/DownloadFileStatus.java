package com.daldario.client.consumer;

/**
 * @Title: 拉取文件信息状态码
 * @Package com.daldario.client.consumer
 */
public enum DownloadFileStatus {

    /**
     * The file was pulled successfully.
     */
    DOWNLOAD_OK,

    /**
     * The pull failed.
     */
    DOWNLOAD_FAILED,

    /**
     * The requested file does not exist.
     */
    DOWNLOAD_FILE_NOT_EXIST;
}
