/*
 * Holds process-wide TLS client settings in mutable static fields. They are first filled from JVM
 * system properties when the class initializes. loadConfig can then overwrite four of them from a
 * client config object, so it must run before the fields are read for its values to apply.
 */
package com.daldario.client.remoting.netty;

import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.common.TlsMode;

/**
 * tls配置类
 *
 */
public class TlsSystemConfig {
    /**
     * Property keys; the system properties under these names give the initial field values below.
     */
    public final static String TLS_ENABLE = "tls.enable";
    public final static String TLS_SERVER_MODE = "tls.server.mode";
    public final static String TLS_CLIENT_KEYPATH = "tls.client.keyPath";
    public final static String TLS_CLIENT_KEYPASSWORD = "tls.client.keyPassword";
    public final static String TLS_CLIENT_CERTPATH = "tls.client.certPath";
    public final static String TLS_CLIENT_AUTHSERVER = "tls.client.authServer";
    public final static String TLS_CLIENT_TRUSTCERTPATH = "tls.client.trustCertPath";

    /**
     * An unset property gives false, and any value other than a case-insensitive "true" also gives
     * false.
     */
    public static boolean tlsEnable =
        Boolean.parseBoolean(System.getProperty(TLS_ENABLE,"false"));//是否需要tls

    public static String tlsClientKeyPath = System.getProperty(TLS_CLIENT_KEYPATH,null);//证书文件
    public static String tlsClientKeyPassword = System.getProperty(TLS_CLIENT_KEYPASSWORD,null);//证书密码
    public static String tlsClientCertPath = System.getProperty(TLS_CLIENT_CERTPATH,null);//ca文件
    /**
     * Unlike tlsEnable, this defaults to true when the property is unset.
     */
    public static boolean tlsClientAuthServer =
        Boolean.parseBoolean(System.getProperty(TLS_CLIENT_AUTHSERVER,"true"));//是否验证服务端
    public static String tlsClientTrustCertPath = System.getProperty(TLS_CLIENT_TRUSTCERTPATH,null);//信任证书路径

    public static TlsMode tlsMode = TlsMode.parse(System.getProperty(TLS_SERVER_MODE,"permissive"));//验证方式
    public static boolean tlsTwoWayAuth = true;

    public static void loadConfig(NettyClientConfig nettyClientConfig){//加载证书配置
        // Only a flag of exactly 1 enables TLS; 0, 2 or any other value disables it, replacing the
        // system property value.
        tlsEnable = (nettyClientConfig.getSslFlag() == 1);
        tlsClientCertPath = nettyClientConfig.getSslCAFileName();
        // The configured password goes through TlsHelper.decryptPassword before it is stored;
        // authServer, the trust path and the mode keep their property values.
        tlsClientKeyPassword = TlsHelper.decryptPassword(nettyClientConfig.getSslCertPwd());
        tlsClientKeyPath = nettyClientConfig.getSslCertFileName();
    }
}
