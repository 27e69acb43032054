/*
 * Reads the client XML configuration into a ClientConfigContent from either the classpath root or
 * a file path. The file path is the ClientConfig's configPath, or the TLQCLI9HOMEDIR system
 * property plus the file name. load parses with dom4j's SAXReader, walks each element two levels
 * below the root, and sets the field of the same name from the trimmed text. The file-path variant
 * also starts a FileMonitor for the ClientConfig once parsing succeeds. Public read methods return
 * null on any failure, while load itself rethrows.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.utils.ReflectionUtils;
import com.pelbevia.client.utils.Validators;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * xml工具包
 */

public class XmlUtils {

    private static Logger log = LoggerFactory.getLogger(XmlUtils.class);

    public static final String XML_NAME = "tlqcli.conf.xml";

    /**
     * The leading slash makes getResourceAsStream resolve the name from the classpath root rather
     * than this class's package.
     */
    private static final String _XML_ROOT_ = "/";

    /**
     * Read once when the class loads; if the property is unset this is null, and the path built
     * below becomes "null/tlqcli.conf.xml".
     */
    private static final String XML_HOME = System.getProperty("TLQCLI9HOMEDIR");


    /**
     * 从类路径读取默认客户端配置文件
     *
     * @return 配置内容，读取失败时为null
     */
    public static ClientConfigContent readConfigXML() {
        return readConfigXML(XML_NAME);
    }

    /**
     * 从类路径读取客户端配置文件
     *
     * @param xmlName 配置文件名称
     * @return 配置内容，读取失败时为null
     */
    public static ClientConfigContent readConfigXML(String xmlName) {
        // An empty name returns null without looking anything up.
        if (Validators.isEmpty(xmlName)) {
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        try {
            InputStream inputStream = XmlUtils.class.getResourceAsStream(_XML_ROOT_ + xmlName);
            // A resource missing from the classpath is logged at info level and yields null, not
            // an exception.
            if (inputStream == null) {
                log.info("读取客户端配置文件[{}]为空", xmlName);
                return null;
            }
            load(configContent, inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", xmlName, e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    public static ClientConfigContent readConfigXMLToDir(ClientConfig clientConfig) {
        // With no path set, returns null before touching the file system or starting a monitor.
        if (Validators.isEmpty(clientConfig.getConfigPath())) {
            log.info("读取客户端配置文件路径[{}]为空", XML_HOME);
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        try {
            File f = Loader.load(clientConfig.getConfigPath());
            InputStream inputStream = new FileInputStream(f);
            load(configContent, inputStream);
            // 注册文件监听
            FileMonitor fileMonitor = new FileMonitor();
            fileMonitor.registerFileChangeListener(5000, clientConfig);
            fileMonitor.start();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", clientConfig.getConfigPath(), e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    /**
     * 读取指定目录配置文件
     *
     * @return 配置内容，读取失败时为null
     */
    public static ClientConfigContent readConfigXMLToDir() {
        ClientConfig clientConfig = new ClientConfig();
        // E.g. a property value of /opt/tlq gives /opt/tlq/tlqcli.conf.xml.
        clientConfig.setConfigPath(XML_HOME + "/" + XML_NAME);
        return readConfigXMLToDir(clientConfig);
    }

    /**
     * 读取xml文件
     *
     * @param configContent 配置内容
     * @param inputStream   xml输入流
     */
    public static void load(ClientConfigContent configContent, InputStream inputStream) {

        SAXReader reader = new SAXReader();
        try {
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Also stops an external DTD named in a DOCTYPE from being fetched; a parser that does
            // not recognise one of these features makes setFeature throw, and load then fails.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(inputStream);
            Element clientConfig = document.getRootElement();  //获取根节点
            // Only grandchildren of the root are read, as in root > any section > managerAddress;
            // leaf elements directly under the root and anything nested deeper are ignored.
            Iterator it = clientConfig.elementIterator();  //遍历根节点下的子节点
            while (it.hasNext()) {
                Element clientConfigContent = (Element) it.next();
                Iterator configContentIterator = clientConfigContent.elementIterator();//遍历属性节点
                while (configContentIterator.hasNext()) {
                    Element child = (Element) configContentIterator.next();
                    setConfigContent(child, configContent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            configContent = null;
            log.error("读取客户端配置文件【{}】异常 【{}】", XML_HOME + "/" + XML_NAME, e.getMessage());
            // Wrapped and rethrown so that each readConfigXML variant can catch it and return
            // null.
            throw new RuntimeException(e);
        }
    }

    /**
     * 按元素名通过反射设置配置项，值去掉首尾空白字符
     *
     * @param element       配置元素
     * @param configContent 配置内容
     */
    private static void setConfigContent(Element element, ClientConfigContent configContent) {
        // E.g. an updateTime element whose text is " 30 " passes field name updateTime and the
        // value "30".
        ReflectionUtils.setFieldValueToFieldType(configContent, element.getName(), element.getStringValue().trim());
    }


    /**
     * Reads from the TLQCLI9HOMEDIR directory and prints the result, which is "null" when reading
     * fails.
     */
    public static void main(String[] args) {
        ClientConfigContent configContent = readConfigXMLToDir();
        System.out.println(configContent);
    }

}
