/*
 * Process-wide singleton that builds client instances. For each request it reads XML config for
 * the given client config, merges the result in when there is any, and validates the client id. It
 * then stores a new instance in a concurrent map, keyed by a freshly generated identifier. Entries
 * leave the map only through removeClientFactory.
 */
package com.daldario.client.factory;

import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.config.ClientConfigContent;
import com.daldario.client.config.XmlUtils;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.utils.MessageIdUtils;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class JMSClientManager {
	private static Logger log = LoggerFactory.getLogger(JMSClientManager.class);	
	
    private static JMSClientManager instance = new JMSClientManager();
    //client instance id generator
    private AtomicInteger factoryIndexGenerator = new AtomicInteger();	
	/**
	 * Keys are the identifier written as a decimal string, so removeClientFactory must be given
	 * that same string form.
	 */
	private ConcurrentMap<String, JMSClientInstance> factoryTable =
            new ConcurrentHashMap<String, JMSClientInstance>();
    private JMSClientManager() {
    }

    public static JMSClientManager getInstance() {
        return instance;
    }

    public JMSClientInstance getOrCreateMQClientInstance(final ClientConfig clientConfig,final ClientRegisterType registerType) throws JMSClientException {
    	long benginStamp = System.currentTimeMillis();
		// The XML result may be null, and then the caller's config is used unchanged.
		ClientConfigContent configContent = XmlUtils.readConfigXMLToDir(clientConfig);
		log.info("load config file cost:{} ms",(System.currentTimeMillis()-benginStamp));
		ClientConfig restClientConfig = null;
    	if(configContent!=null){
			restClientConfig =  clientConfig.resetClientConfig(configContent);
		}else{
			restClientConfig =  clientConfig;
		}
    	String clientId = restClientConfig.getClientId();
        // Validation runs before any instance is created, so an invalid client id creates and
        // stores nothing.
        Validators.checkClientId(clientId);
        log.info("client config init [{}]", restClientConfig);
    	// A new identifier is generated on each call, so the lookup finds an instance only when
    	// that identifier is already in the table.
    	long identifier = MessageIdUtils.createClientIdentifier();
        JMSClientInstance instance = this.factoryTable.get(String.valueOf(identifier));
        if (null == instance) {
            instance = new JMSClientInstance(restClientConfig,this.factoryIndexGenerator.getAndIncrement(),clientId,configContent,registerType,identifier);
            // putIfAbsent handles a race: if another thread stored the same identifier first, that
            // earlier instance is returned and the one just built is dropped, though its index
            // number is still used up.
            JMSClientInstance prev = this.factoryTable.putIfAbsent(String.valueOf(identifier), instance);
            if (prev != null) {
                instance = prev;
                log.warn("Returned Previous JMSClientInstance for identifier:[{}]", identifier);
            } else {
                log.info("Created new JMSClientInstance for identifier:[{}]", identifier);
            }
        }
        return instance;

    }
    public void removeClientFactory(final String identifier) {
        this.factoryTable.remove(identifier);
    }
    
}
