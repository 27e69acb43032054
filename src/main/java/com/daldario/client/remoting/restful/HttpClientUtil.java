/*
 * Sends HTTP or HTTPS requests through HttpURLConnection and returns the whole response body as
 * UTF-8 text. doGet and doPost both build a connection with initConn, connect, and read the reply
 * with getReturn; doPost also writes a JSON body in between. retryByIoException reruns any
 * IOException-throwing call a bounded number of times, and doPostByRetry uses it with RetryTimes
 * as the attempt count. All methods share the static logger and the 3000 ms connect timeout.
 */
package com.daldario.client.remoting.restful;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * @desc http请求工具类
 */
public class HttpClientUtil {
    /**
     * 设置默认的http请求重试次数
     */
    final static int RetryTimes = 3;

    /**
     * Only the POST and retry paths log through this; doGet writes nothing to it.
     */
    private static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * Connect timeout in milliseconds; initConn applies it only when positive, and no read timeout
     * is set anywhere here.
     */
    private static int connectionTimeOut = 3000;

    /**
     * 发送GET请求
     * @param isHttps 是否是https请求
     * @param url 请求url
     * @return 响应内容
     * @throws IOException
     */
    public static String doGet(boolean isHttps, String url) throws IOException {
        HttpURLConnection connection = initConn(isHttps, url, "GET", null, connectionTimeOut);
        connection.connect();
        return getReturn(connection);
    }

    /**
     * 发送json格式的POST请求
     * @param isHttps 是否是https请求
     * @param url 请求url
     * @param data 请求体
     * @return 响应内容
     * @throws IOException
     */
    public static String doPost(boolean isHttps, String url, String data) throws IOException {
        // A fresh mutable map is needed because the four-argument overload writes Content-Type and
        // Content-Length into it.
        return doPost(isHttps, url, data, new HashMap<>(2));
    }

    /**
     * 发送json格式的POST请求
     * @param isHttps 是否是https请求
     * @param url 请求url
     * @param data 请求体
     * @param headers 请求头
     * @return 响应内容
     * @throws IOException
     */
    public static String doPost(boolean isHttps, String url, String data, Map<String, String> headers) throws IOException {
        // Null data becomes an empty body with Content-Length 0; otherwise the length is the UTF-8
        // byte count, so "é" counts as 2, not 1.
        byte[] bytes = new byte[0];
        if(data != null){
            bytes = data.getBytes(StandardCharsets.UTF_8);
        }
        // The caller's map is modified in place, and these two puts overwrite any caller entries
        // with the same keys.
        if(headers == null){
            headers = new HashMap<>(2);
        }
        headers.put("Content-Type", "application/json");
        headers.put("Content-Length", String.valueOf(bytes.length));
        logger.info("do http post by url 【{}】, body 【{}】, headers 【{}】", url, data, headers);
        HttpURLConnection connection = initConn(isHttps, url, "POST", headers, connectionTimeOut);
        connection.connect();
        // The body is written after connect, and try-with-resources closes the output stream
        // before getReturn reads the response.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(bytes);
            outputStream.flush();
        }
        String response = getReturn(connection);
        logger.info("the http post by url 【{}】response is 【{}】", url, response);
        return response;
    }

    /**
     * 初始化连接
     */
    private static HttpURLConnection initConn(boolean isHttps, String url, String method, Map<String, String> headers, int connectTimeout) throws IOException {
        // A malformed URL is turned into an unchecked RuntimeException, so retryByIoException does
        // not retry it.
        URL serverUrl = null;
        try {
            serverUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("url error", e);
        }
        HttpURLConnection connection = (HttpURLConnection)serverUrl.openConnection();
        if(isHttps){
            SSLContext sslcontext = null;
            try {
                // Passing nulls to init makes the context use the default key managers, trust
                // managers and random source.
                sslcontext = SSLContext.getInstance("SSL");
                //使用默认的信任管理器校验服务端证书
                sslcontext.init(null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This cast needs an https URL, so isHttps must match the URL scheme.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection)connection;
            httpsURLConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
        }
        if(connectTimeout > 0){
            connection.setConnectTimeout(connectTimeout);
        }
        connection.setRequestMethod(method);

        if(headers != null){
            for (Map.Entry<String, String> next : headers.entrySet()) {
                connection.setRequestProperty(next.getKey(), next.getValue());
            }
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    /**
     *
     * <p>Description: 获取输出数据</p>
     * @throws IOException
     */
    public static String getReturn(URLConnection connection) throws IOException {

        // readLine drops line terminators, so a body "a\nb" comes back as "ab".
        StringBuffer buffer = new StringBuffer();
        // For error status codes getInputStream throws an IOException, so error replies reach the
        // caller, and the retry loop, as exceptions.
        try (InputStream inputStream = connection.getInputStream();
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
         ) {
            String line = null;
            while((line = bufferedReader.readLine()) != null){
                buffer.append(line);
            }
            return buffer.toString();
        }

    }

    /**
     * 根据 IO 异常来重试
     * @param ioExceptionSupplier 要实行的程序
     * @param retryTimes 最大重试次数
     * @param <T> 返回值类型
     * @return 程序的返回值
     * @throws IOException 最后如果还是有IO异常，就抛出
     */
    public static <T> T retryByIoException(IoExceptionSupplier<T> ioExceptionSupplier, int retryTimes) throws IOException {
        // retryTimes counts total attempts, not extra ones; 0 or less still runs the supplier
        // once. With 3: fail leaves 2, fail leaves 1, fail leaves 0 and the last exception is
        // rethrown.
        if(retryTimes < 1){
            retryTimes = 1;
        }
        while(retryTimes > 0){
            try {
               return ioExceptionSupplier.get();
            } catch (IOException e) {
                --retryTimes;
                logger.error("occur ioException {}, Retries remaining {}{}", e, retryTimes, retryTimes == 0 ? " ,throw exception" : "");
                if(retryTimes == 0){
                    throw e;
                }
            }
        }
        // The loop always ends by returning or throwing, so this line is not reached.
        return null;
    }

    /**
     * Each attempt runs doPost again from the start and opens a new connection; the headers map
     * gets the same two entries put again on every attempt.
     */
    public static String doPostByRetry(boolean isHttps, String url, String data, Map<String, String> headers) throws IOException {
        return retryByIoException(() -> doPost(isHttps, url, data, headers), RetryTimes);
    }

    public static String doPostByRetry(boolean isHttps, String url, String data) throws IOException {
        return retryByIoException(() -> doPost(isHttps, url, data), RetryTimes);
    }

    /**
     * 跟这个方法绑定的函数具备返回值和抛出异常的能力
     * @param <T> 返回类型
     */
    @FunctionalInterface
    interface IoExceptionSupplier<T> {
        /**
         * 这个函数可以有返回值，也能抛出异常
         * @throws IOException
         */
        T get() throws IOException;
    }

}
