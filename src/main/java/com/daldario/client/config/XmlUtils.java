/*
 * Reads client configuration XML into a ClientConfigContent, either from the classpath root or
 * from a filesystem path, and in the filesystem case it then starts polling that file for changes.
 * Both routes go through load, which parses with dom4j, walks the elements two levels below the
 * root, and passes each one's trimmed text to reflection under the element's name. Read and parse
 * failures inside the try blocks are logged and turn into a null return rather than an exception.
 * The no-argument filesystem variant builds its path from the JMSCLI9HOMEDIR system property.
 */
package com.daldario.client.config;

import com.daldario.client.utils.ReflectionUtils;
import com.daldario.client.utils.Validators;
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
 * @Title: 操作XML文件工具类
 * @Package com.daldario.client.config
 */
public class XmlUtils {

    private static Logger log = LoggerFactory.getLogger(XmlUtils.class);

    // jms客户端配置文件名称
    public static final String XML_NAME = "jmscli.conf.xml";

    /**
     * The leading slash makes getResourceAsStream resolve the name from the classpath root rather
     * than relative to this class's package.
     */
    private static final String XML_ROOT = "/";

    // 客户端配置文件所在目录
    private static final String XML_HOME = System.getProperty("JMSCLI9HOMEDIR");

    /**
     * 读取classpath根目录下jmscli.conf.xml文件内容
     */
    public static ClientConfigContent readConfigXML() {
         return readConfigXML(XML_NAME);
    }

    /**
     * 读取classpath根目录下指定文件名的xml文件内容
     * @param name 文件名
     */
    public static ClientConfigContent readConfigXML(String name){

        if (Validators.isEmpty(name)){
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        try {
            InputStream inputStream = XmlUtils.class.getResourceAsStream(XML_ROOT + name);
            // A missing resource is logged at info level and returns null, the same result a parse
            // failure gives.
            if (inputStream == null){
                log.info("读取客户端配置文件[{}]为空", name);
                return null;
            }
            // load rethrows parse failures, so a parse failure returns null.
            load(configContent, inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", name, e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    /**
     * 读取配置路径下的xml文件内容,并监听该文件变化
     * @param clientConfig
     */
    public static ClientConfigContent readConfigXMLToDir(ClientConfig clientConfig){

        // A null or empty path stops here, and the log prints XML_HOME rather than the configured
        // path.
        if (Validators.isEmpty(clientConfig.getConfigPath())){
            log.info("读取客户端配置文件路径[{}]为空", XML_HOME);
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        try {
            File file = Loader.load(clientConfig.getConfigPath());
            InputStream inputStream = new FileInputStream(file);

            // load rethrows parse failures, so monitoring is not registered when parsing fails.
            load(configContent, inputStream);
            // 文件变化监听
            FileMonitor fileMonitor = new FileMonitor();
            // Monitoring is registered only after a successful parse and polls every 5 seconds
            // (5*1000 ms); each call creates and starts another FileMonitor, and no reference to
            // it is returned.
            fileMonitor.registerFileChangeListener(5*1000L, clientConfig);
            // If start throws, the content already parsed is discarded and null is returned.
            fileMonitor.start();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", clientConfig.getConfigPath(), e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    /**
     * 读取HOMEDIR目录下jmscli.conf.xml文件内容
     */
    public static ClientConfigContent readConfigXMLToDir(){
        ClientConfig clientConfig = new ClientConfig();
        // When the property is unset, XML_HOME is null and string concatenation yields the path
        // "null/jmscli.conf.xml".
        clientConfig.setConfigPath(XML_HOME + XML_ROOT + XML_NAME);
        return readConfigXMLToDir(clientConfig);
    }

    /**
     * 加载逻辑处理
     * @param configContent
     * @param inputStream
     */
    public static void load(ClientConfigContent configContent, InputStream inputStream){

        SAXReader reader = new SAXReader();
        try {
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(inputStream);
            // The root is only a container: its children are groups, and their children are the
            // values, so text directly under the root or in the root's own attributes is never
            // read.
            Element clientConfig = document.getRootElement();

            for (Iterator it = clientConfig.elementIterator(); it.hasNext();){
                Element clientConfigContent = (Element) it.next();

                for (Iterator configContentIterator = clientConfigContent.elementIterator(); configContentIterator.hasNext();){
                    Element  child = (Element) configContentIterator.next();
                    // For <root><group><timeout>30</timeout></group></root> this passes the name
                    // "timeout" and the value "30"; elements are applied in document order, so a
                    // repeated name is set last by its later occurrence.
                    setConfigContent(child, configContent);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // This reassigns only the local parameter, so the caller's object is unchanged; the
            // rethrow below is what tells the caller that parsing failed.
            configContent = null;
            // The logged path is always the HOMEDIR file, even when the stream came from the
            // classpath or another path.
            log.error("读取客户端配置文件【{}】异常 【{}】", XML_HOME + XML_ROOT + XML_NAME, e.getMessage());
            // Both readConfigXML and readConfigXMLToDir catch this and return null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 配置值
     * @param element
     * @param clientConfigContent
     */
    private static void setConfigContent(Element element, ClientConfigContent clientConfigContent) {
        // Element names must match field names of ClientConfigContent. Only leading and trailing
        // whitespace is removed, so " a b " becomes "a b".
        ReflectionUtils.setFieldValueToFieldType(clientConfigContent, element.getName(), element.getStringValue().trim());
    }
}
