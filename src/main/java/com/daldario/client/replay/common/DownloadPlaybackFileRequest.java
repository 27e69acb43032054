package com.daldario.client.replay.common;

import com.daldario.client.remoting.common.CommonMessage;

/**
 * 下载回放文件请求对象：域名、历史版本（时间戳、版本号）、当前偏移量和本次最大下载大小，均在 CommonMessage 中
 */
public class DownloadPlaybackFileRequest extends CommonMessage {
}
