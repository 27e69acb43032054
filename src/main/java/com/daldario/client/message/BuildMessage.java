/*
 * Mutable holder for the values of one client registration: command type, client and producer ids,
 * the putGet flag, mode type, topic or queue name, session identifier, proxy flag, domain, link
 * id, addresses, port, topic type and register type. Every field is written and read only through
 * a plain setter and getter, with no validation and no links between fields. Any field that is
 * never set keeps its Java default: 0 for the numeric fields and null for the String and object
 * fields.
 */
package com.daldario.client.message;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;

public class BuildMessage {

    /**
     * 连接类型 注册请求类型：CommonConst.SUBSCRIBE:订阅CommonConst.PUBLIST：发布
     */
    private int commandType;

    /**
     * 客户端id
     */
    private String clientId;

    /**
     * 生产者id
     */
    private String producerId;

    /**
     * 保存消息 putGet 0 - 仅保存消息条体 1 - 保存消息条体 + 消息属性
     */
    private int putGet;

    /**
     * 主题类型，队列和广播
     */
    private ModeType modeType;

    /**
     * topic或者队列名称
     */
    private String topicOrQueue;

    /**
     * 会话id
     */
    private long identifier;

    /**
     * 是否使用代理服务
     */
    private int useProxy;

    /**
     * 组名
     */
    private String domain;

    /**
     * Plain int with no range check; it reads as 0 until setLinkId is called.
     */
    private int linkId;

    /**
     * The IPv4 address is held as an int, while the IPv6 address below is a String, so the two
     * kinds of address go in separate fields and neither setter touches the other.
     */
    private int ipaddr;

    /**
     * Stored as given; nothing here checks that it falls inside the TCP or UDP port range.
     */
    private int port;

    /**
     * Null until set; it is independent of ipaddr, so a message can carry either address, both or
     * neither.
     */
    private String ipaddr6;
    private int topicType;//主题类型，使用identityURL还是domain
    /**
     * Null until setRegisterType is called; no default is derived from commandType.
     */
    private ClientRegisterType registerType;

    public ClientRegisterType getRegisterType()
    {
        return registerType;
    }

    public void setRegisterType(ClientRegisterType registerType)
    {
        this.registerType = registerType;
    }

    public int getIpaddr()
    {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr)
    {
        this.ipaddr = ipaddr;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getIpaddr6()
    {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6)
    {
        this.ipaddr6 = ipaddr6;
    }

    public int getLinkId()
    {
        return linkId;
    }

    public void setLinkId(int linkId)
    {
        this.linkId = linkId;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public int getUseProxy()
    {
        return useProxy;
    }

    public void setUseProxy(int useProxy)
    {
        this.useProxy = useProxy;
    }

    public long getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(long identifier)
    {
        this.identifier = identifier;
    }

    public ModeType getModeType()
    {
        return modeType;
    }

    public void setModeType(ModeType modeType)
    {
        this.modeType = modeType;
    }

    public String getTopicOrQueue()
    {
        return topicOrQueue;
    }

    public void setTopicOrQueue(String topicOrQueue)
    {
        this.topicOrQueue = topicOrQueue;
    }

    public int getCommandType()
    {
        return commandType;
    }

    public void setCommandType(int commandType)
    {
        this.commandType = commandType;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getProducerId()
    {
        return producerId;
    }

    public void setProducerId(String producerId)
    {
        this.producerId = producerId;
    }

    public int getPutGet()
    {
        return putGet;
    }

    public void setPutGet(int putGet)
    {
        this.putGet = putGet;
    }

    public int getTopicType()
    {
        return topicType;
    }

    public void setTopicType(int topicType)
    {
        this.topicType = topicType;
    }

}
