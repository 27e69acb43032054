/*
 * Static validation helpers that producer, consumer and request code call before sending or
 * pulling: each check either returns normally or throws JMSClientException naming the first rule
 * broken, in many cases after logging it. Message checks build on one another: checkBatchMessage
 * runs checkMessage on every entry and then checks the summed size, and checkMessage in turn uses
 * checkTopic, getAttrMessageSize and checkMaxMessageSize. Size limits depend on the producer's
 * protocol type and, for request messages, on the global NettySystemConfig.jmsRequestResponseMode
 * flag. Apart from the logger and constant tables, no state is kept between calls, and regex
 * patterns are compiled anew on each call.
 */
package com.daldario.client.utils;

import com.daldario.client.common.SystemConfig;
import com.daldario.client.common.TopicType;
import com.daldario.client.common.UtilAll;
import com.daldario.client.consumer.JMSConsumerInner;
import com.daldario.client.consumer.common.PullType;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.FileMessage;
import com.daldario.client.message.Message;
import com.daldario.client.message.restful.DomainStrategy;
import com.daldario.client.producer.JMSProducerInner;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.remoting.common.NettySystemConfig;
import com.daldario.client.remoting.netty.ProtocolType;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.inner.RequestProducer;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {

	private static Logger log = LoggerFactory.getLogger(Validators.class);

	/**
	 * Topic and group names share one rule, matched against the whole string: the first character
	 * must be a letter and every later one must come from the bracketed class, so "order.v1_x-2"
	 * passes and "1order" fails.
	 */
	public static final String VALID_PATTERN_TOPIC = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";
	public static final String VALID_PATTERN_GROUP = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";
	/**
	 * Same shape as the topic pattern, written with \d for the digits.
	 */
	public static final String VALID_PATTERN_DOMAIN = "^[a-zA-Z][.|a-zA-Z\\d_-]*$";
	/**
	 * Client ids must be a positive decimal integer with no leading zero: "10" passes, "0" and
	 * "012" fail.
	 */
	public static final String VALID_PATTERN_CLIENTID = "^[1-9]\\d*$";

	/**
	 * Allowed persistence codes, looked up by exact string equality in checkPersistence, so "01"
	 * or " 1" is not accepted.
	 */
	public static final String[] persistence_arr = { "0", "1", "9" };

	/**
	 * Allowed priority codes, one digit each, looked up the same way by checkPriority.
	 */
	public static final String[] priority_arr = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/*
	 * 验证域名称是否合法
	 */
	public static void checkDomain(String domain) throws JMSClientException {
		// A null or empty domain is accepted with no further checks; only a non-empty one is held
		// to the length limit and then to the domain pattern.
		if (!isEmpty(domain)) {
			Pattern PATTERN = Pattern.compile(VALID_PATTERN_DOMAIN);
			if (domain.length() > SystemConfig.JMS_MAX_DOMAIN_LEN) {
				log.error("the specified domain[{}] is longer than group max length {}", domain,
						SystemConfig.JMS_MAX_DOMAIN_LEN);
				throw new JMSClientException("the specified domain is longer than group max length 64", null);
			}
			if (!regularExpressionMatcher(domain, PATTERN)) {
				// 域名称%s不合法，名称只能为英文字母，数字以及下划线和点，首字符是英文字母
				log.error(
						String.format(
								"域名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线)的任意组合，首字符必需是英文字母", domain));
				throw new JMSClientException(
						String.format(
								"域名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线和.)的任意组合，首字符必需是英文字母",
								domain), null);
			}
		}
	}

	/**
	 * 验证组名称是否合法
	 * 
	 * @param group
	 * @throws JMSClientException
	 */
	public static void checkGroup(String group) throws JMSClientException {
		// Unlike checkDomain, a blank group is an error; the length limit is applied before the
		// pattern, so an overlong name reports length rather than format.
		if (UtilAll.isBlank(group)) {
			log.error("the specified group is null");
			throw new JMSClientException("the specified group is null", null);
		}
		Pattern PATTERN = Pattern.compile(VALID_PATTERN_GROUP);
		if (group.length() > SystemConfig.JMS_MAX_GROUP_LEN) {
			log.error("the specified group[{}] is longer than group max length {}", group,
					SystemConfig.JMS_MAX_GROUP_LEN);
			throw new JMSClientException("the specified group is longer than group max length 32", null);
		}
		if (!regularExpressionMatcher(group, PATTERN)) {
			// 组名称%s不合法，名称只能为英文字母，数字以及下划线和点，首字符是英文字母
			log.error(
					String.format("组名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母", group));
			throw new JMSClientException(
					String.format(
							"组名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母", group), null);
		}
	}

	/**
	 * 验证客户端ID名称是否合法
	 * 
	 * @param clientId
	 * @throws JMSClientException
	 */
	public static void checkClientId(String clientId) throws JMSClientException {
		// Blank input is rejected first, so the later length and pattern checks never see null.
		if (UtilAll.isBlank(clientId)) {
			log.error("the specified clientId is null");
			throw new JMSClientException("the specified clientId is null", null);
		}
		if (clientId.length() > SystemConfig.JMS_MAX_CLIENT_ID_LEN) {
			log.error("the specified clientId [{}] is longer than clientId max length {}", clientId,
					SystemConfig.JMS_MAX_CLIENT_ID_LEN);
			throw new JMSClientException("the specified clientId is longer than clientId max length 8", null);
		}
		Pattern PATTERN = Pattern.compile(VALID_PATTERN_CLIENTID);
		if (!regularExpressionMatcher(clientId, PATTERN)) {
			log.error(String.format("clientId[%s]仅支持为整数", clientId));
			throw new JMSClientException(
					String.format("clientId[%s]仅支持为整数", clientId), null);
		}
	}

	/**
	 * 验证consumer拉取数据最大消息个数
	 * 
	 * @param maxNums
	 * @throws JMSClientException
	 */
	public static void checkRequestPullMaxNums(int maxNums)
			throws JMSClientException {
		// The range is inclusive at both ends: 1 and JMS_MAX_PULL_NUM pass, while 0 and negatives
		// fail.
		if (maxNums < 1 || maxNums > SystemConfig.JMS_MAX_PULL_NUM) {
			log.error("the consumer pullMaxSize Out of range [1, 2000]");
			throw new JMSClientException(
					"the consumer pullMaxSize Out of range [1, 2000]", null);
		}
	}

	/**
	 * 验证producerId名称是否合法
	 * 
	 * @param producerId
	 * @throws JMSClientException
	 */
	public static void checkProducerId(String producerId)
			throws JMSClientException {
		// Producer ids are only checked for blankness and length; no character pattern applies and
		// nothing is logged before throwing.
		if (UtilAll.isBlank(producerId)) {
			throw new JMSClientException("the specified producerId is null",
					null);
		}

		if (producerId.length() > SystemConfig.JMS_MAX_PRODUCER_ID) {
			throw new JMSClientException(
					"the specified producerId is longer than clientId max length 64", null);
		}
	}

	/**
	 * 验证consumerId名称是否合法
	 * 
	 * @param consumerId
	 * @throws JMSClientException
	 */
	public static void checkConsumerId(String consumerId)
			throws JMSClientException {
		// Same two checks as checkProducerId, against the consumer id limit.
		if (UtilAll.isBlank(consumerId)) {
			throw new JMSClientException("the specified consumerId is null",
					null);
		}

		if (consumerId.length() > SystemConfig.JMS_MAX_CONSUMER_ID) {
			throw new JMSClientException(
					"the specified consumerId is longer than clientId max length 64", null);
		}
	}

	// 正则表达式验证
	public static boolean regularExpressionMatcher(String origin,
			Pattern pattern) {
		// A null pattern means no constraint, so any input counts as matching.
		if (pattern == null) {
			return true;
		}
		// matches() requires the whole string to fit the pattern; callers screen out null input
		// first, since Pattern.matcher throws on null.
		Matcher matcher = pattern.matcher(origin);
		return matcher.matches();
	}

	public static void checkBatchMessage(Collection<Message> messages,
			JMSProducerInner defaultMQProducer) throws JMSClientException {
		// Batch sending is refused under UDP before the collection is examined, so a null batch on
		// a UDP producer reports the UDP error.
		if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
			log.error("UDP模式下 暂时不支持主题批量发送信息!");
			throw new JMSClientException(
					10008,
					"UDP模式下 暂时不支持主题批量发送信息!");
		}

		if (null == messages || messages.isEmpty()) {
			log.error("the batch message is null!");
			throw new JMSClientException(10008,
					"the batch message is null");
		}
		int messageSize = 0;

		for (Message message : messages) {
			// Each message must first pass the single-message checks on its own, including its own
			// size limit and the name server address check.
			checkMessage(message, defaultMQProducer);
			int arrtSize = getAttrMessageSize(message.getAttr());
			messageSize += message.getBody().length + arrtSize;
		}
		// The summed size must also fit: three messages of 1,000 body bytes and 200 attribute
		// bytes each give 3,600, compared against getMaxMessageSize because UDP was already
		// excluded.
		checkMaxMessageSize(defaultMQProducer, messageSize);
	}

	public static void checkFileMessage(FileMessage msg,
			JMSProducerInner defaultMQProducer) throws JMSClientException,
			IOException {
		if (null == msg) {
			log.error("the FileMessage is null");
			throw new JMSClientException(10008,
					"the FileMessage is null");
		}

		// The topic format is checked before anything about the file.
		checkTopic(msg.getTopicOrQueue());

		if (null == msg.getFile()) {
			log.error("the FileMessage file is null");
			throw new JMSClientException(10008,
					"the FileMessage file is null");
		}
		// Directory and existence are tested separately so each gets its own message; isFile() is
		// false both for a missing path and for a path that is not a regular file.
		if (msg.getFile().isDirectory()) {
			log.error("the file is directory");
			throw new JMSClientException(10008,
					"the file is directory");
		}
		if (!msg.getFile().isFile()) {
			log.error("the file does not exist");
			throw new JMSClientException(10008,
					"the file does not exist");
		}
		// Name, parent path and canonical full path each have their own length limit; getParent()
		// is null for a bare name, which checkFilePath accepts as empty, and getCanonicalPath()
		// can throw the IOException this method declares.
		checkFileName(msg.getFile().getName());
		checkFilePath(msg.getFile().getParent());
		checkFilePathAndName(msg.getFile().getCanonicalPath());
		if (isEmpty(defaultMQProducer.getNamesrvAddr())) {
			throw new JMSClientException(10008,
					"管理节点地址不能为空!");
		}
		// Unlike checkBatchMessage, the UDP refusal comes last, after all file and address checks.
		if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
			log.error("UDP模式下 暂时不支持发送文件信息!");
			throw new JMSClientException(10008,
					"UDP模式下 暂时不支持发送文件信息!");
		}
	}

	public static void checkFileName(String fileName) throws JMSClientException {
		// Null or empty names pass; only a length strictly above the limit fails.
		if (!isEmpty(fileName)
				&& fileName.length() > SystemConfig.JMS_MAX_FILE_NAME_LEN) {
			log.error(
					"the file name[{}] size over max value, MAX: {}",
					fileName, SystemConfig.JMS_MAX_FILE_NAME_LEN);
			throw new JMSClientException(10008,
					"the file name[" + fileName
							+ "] size over max value, MAX: "
							+ SystemConfig.JMS_MAX_FILE_NAME_LEN);
		}
	}

	public static void checkFilePath(String filePath)
			throws JMSClientException {
		// Same rule as checkFileName, applied to the directory part.
		if (!isEmpty(filePath)
				&& filePath.length() > SystemConfig.JMS_MAX_FILE_PATH_LEN) {
			log.error(
					"the file path[{}] size over max value, MAX: {}",
					filePath, SystemConfig.JMS_MAX_FILE_PATH_LEN);
			throw new JMSClientException(10008,
					"the file path[" + filePath
							+ "] size over max value, MAX: "
							+ SystemConfig.JMS_MAX_FILE_PATH_LEN);
		}
	}

	public static void checkFilePathAndName(String filePathAndName)
			throws JMSClientException {
		if (!isEmpty(filePathAndName)
				&& filePathAndName.length() > SystemConfig.JMS_MAX_FILE_PATH_AND_NAME_LEN) {
			log.error(
					"the file path+name size over max value, MAX: 512");
			throw new JMSClientException(10008,
					"the file path+name size over max value, MAX: 512");
		}
	}

	public static String checkConsumerFilePath(String path)
			throws JMSClientException {

		String dir = "";

		// With no explicit path the JMSCLIFILESDIR environment variable is used; if it is unset,
		// getenv returns null and the isEmpty check below rejects it.
		if (isEmpty(path)) {
			// 取环境变量里的下载目录地址
			dir = System.getenv("JMSCLIFILESDIR");
		} else {
			dir = path;
		}
		if (isEmpty(dir)) {
			log.error("the file path is null");
			throw new JMSClientException("the file path is null", null);
		}

		// The resolved path must name an existing directory; the string is returned as given, not
		// normalised.
		File file = new File(dir);
		// 判断是不是目录
		if (!file.isDirectory()) {
			log.error("the file path [{}] not directory", dir);
			throw new JMSClientException(10008,
					"the file path not directory");
		}

		return dir;
	}

	public static void checkPullMaxNums(int maxNums)
			throws JMSClientException {
		// Same range rule as checkRequestPullMaxNums, with different log text.
		if (maxNums < 1 || maxNums > SystemConfig.JMS_MAX_PULL_NUM) {
			log.error("the pullMaxSize Out of range [1, 2000]");
			throw new JMSClientException(
					"the pullMaxSize Out of range [1, 2000]", null);
		}
	}

	// 多节点模式下 offset=-2 和 offset>=0 验证
	public static void checkPullMessageType(Set<TopicBrokerInfo> brokerInfoSet,
			PullType pullType) throws JMSClientException {
		// With no broker information there is nothing to restrict, so every pull type passes.
		if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
			return;
		}
		// pullType must be non-null here, since switching on a null enum throws
		// NullPointerException.
		switch (pullType) {
		case PullLatest:
		case PullOffset:
			// These two pull types need a single broker: two or more entries fail with code -1,
			// while other pull types pass whatever the count.
			if (brokerInfoSet.size() > 1) {
				log.error("offset=-2 和 offset>=0 只支持单节点模式!");
				throw new JMSClientException(-1,
						"offset=-2 和 offset>=0 只支持单节点模式!");
			}
			break;
		default:
			break;
		}
	}

	public static void checkConsumerPullMode(JMSConsumerInner consumerInner)
			throws JMSClientException {
		// 检查当前协议是否是UDP
		if (consumerInner.getProtocolType() == ProtocolType.UDP) {
			log.error("UDP模式下 暂时不支持拉取信息!");
			throw new JMSClientException(10008,
					"UDP模式下 暂时不支持拉取信息!");
		}
	}

	public static void checkRequestMessage(RequestMessage msg,
			RequestProducer defaultMQProducer) throws JMSClientException {
		if (null == msg) {
			log.error("the request message is null");
			throw new JMSClientException(10008,
					"the request message is null");
		}

		// A null body and a zero-length body are reported separately, so the log says which one
		// occurred.
		if (null == msg.getBody()) {
			log.error("the request message body is null");
			throw new JMSClientException(10008,
					"the request message body is null");
		}
		if (0 == msg.getBody().length) {
			log.error("the request message body length is zero");
			throw new JMSClientException(10008,
					"the request message body length is zero");
		}
		// The global flag chooses the rules: when it is off, at least one service name is required
		// and each is length-checked; when it is on, typeKey and typeValue routing is required
		// instead.
		if (!NettySystemConfig.jmsRequestResponseMode) {
			if(CollectionUtils.isEmpty(msg.getSvcnames())) {
				log.error("请求的服务名称不能为空!");
				throw new JMSClientException(10008,
					"请求的服务名称不能为空!");
			}
			for(String svcname : msg.getSvcnames()) {
				checkSvcname(svcname);
			}
		}
			
		// This body limit applies in both modes; in request-response mode the tighter check
		// further down also applies, so there the effective maximum is 4194174 bytes.
		if (msg.getBody().length > SystemConfig.JMS_MAX_MSG_LEN) {
			log.error(" the message body size over max value, MAX: 4194304");
			throw new JMSClientException(10008,
					" the message body size over max value, MAX: 4194304");
		}
		if(NettySystemConfig.jmsRequestResponseMode) {
			if (isEmpty(msg.getTypeValue()) || msg.getTypeKey() == null) {
				throw new JMSClientException("the typeKey or typeValue not be null", null);
			}
			// typeKey is compared as a string, so "1" passes but " 1" or "01" does not.
			List<String> typeKeyList = Arrays.asList("1", "2", "3");
			if (!typeKeyList.contains(msg.getTypeKey())) {
				throw new JMSClientException("the typeKey can only be 1 topic, 2 queue, 3 message attribute", null);
			}
			
			if(isEmpty(msg.getTypeValue())) {
				throw new JMSClientException("the typeValue not be null", null);
			}
			// The limit counts bytes in the platform default charset, not characters: under UTF-8
			// a two-character Chinese value counts as 6 bytes.
			if (msg.getTypeValue().getBytes().length > SystemConfig.JMS_MAX_ROUTE_TYPE_VALUE_LEN) {
				throw new JMSClientException("the typeValue is longer than max length 128", null);
			}
		
			if(msg.getBody().length>4194174) {
				log.error(" the message body size over max value, MAX: 4194174");
				throw new JMSClientException(10008,
						" the message body size over max value, MAX: 4194174");
			}
		}
	}
	
	public static void checkSvcname(String svcname)
			throws JMSClientException {
		// A null or empty service name passes here; the caller requires only that the list is
		// non-empty.
		if (!isEmpty(svcname) && svcname.length() > SystemConfig.JMS_MAX_SVCNAME_LEN) {
			log.error("the svcname is longer than svcname max length 256");
			throw new JMSClientException("the svcname is longer than svcname max length 256", null);
		}
	}


	public static void checkMessage(Message msg,
			JMSProducerInner defaultMQProducer) throws JMSClientException {
		if (null == msg) {
			log.error("the message is null");
			throw new JMSClientException(10008,
					"the message is null");
		}

		// The topic is checked before the body, so a message failing both reports the topic error.
		checkTopic(msg.getTopicOrQueue());

		if (null == msg.getBody()) {
			log.error("the message body is null");
			throw new JMSClientException(10008,
					"the message body is null");
		}
		if (0 == msg.getBody().length) {
			log.error("the message body length is zero");
			throw new JMSClientException(10008,
					"the message body length is zero");
		}

		// Attributes count toward the size limit in their serialized form.
		int arrtSize = getAttrMessageSize(msg.getAttr());

		// The size check runs before the address check, so an oversized message on a producer with
		// no name server address reports the size error.
		checkMaxMessageSize(defaultMQProducer, msg.getBody().length + arrtSize);
		if (isEmpty(defaultMQProducer.getNamesrvAddr())) {
			log.error("管理节点地址不能为空!");
			throw new JMSClientException(10008,
					"管理节点地址不能为空!");
		}

	}

	private static int getAttrMessageSize(Map<String, Object> attr)
			throws JMSClientException {
		int arrtSize = 0;
		// A null or empty map adds zero; otherwise the count is whatever propsToBytes returns
		// after writing into a scratch buffer of JMS_MAX_PROPERTY_LEN bytes, and its exceptions
		// propagate.
		if (attr != null && !attr.isEmpty())
			// 属性序列化后的字节数
			arrtSize = MessagePropertiesUtil
					.propsToBytes(attr, new byte[SystemConfig.JMS_MAX_PROPERTY_LEN]);
		return arrtSize;
	}

	public static void checkMaxMessageSize(
			JMSProducerInner defaultMQProducer, int length)
			throws JMSClientException {

		// UDP uses getUdpMaxMessageSize and every other protocol uses getMaxMessageSize; a length
		// equal to the limit passes, only a larger one fails.
		switch (defaultMQProducer.getProtocolType()) {
		case UDP:
			if (length > defaultMQProducer.getUdpMaxMessageSize()) {
				log.error("In UDP mode the message size["
						+ length
						+ " ]over max value, MAX: "
						+ defaultMQProducer.getUdpMaxMessageSize());
				throw new JMSClientException(
						10008,
						"In UDP mode the message size["
								+ length
								+ " ]over max value, MAX: "
								+ defaultMQProducer.getUdpMaxMessageSize());
			}
			break;
		default:
			if (length > defaultMQProducer.getMaxMessageSize()) {
				log.error("In TCP mode the message size [" + length
						+ "]over max value, MAX: "
						+ defaultMQProducer.getMaxMessageSize());
				throw new JMSClientException(
						10008,
						"In TCP mode the message size [" + length
								+ "]over max value, MAX: "
								+ defaultMQProducer.getMaxMessageSize());
			}
			break;
		}
	}

	public static String getBrokerAddr(String addr) throws JMSClientException {
		// Case-insensitive search for tcp or udp anywhere in the scheme part.
		String regex = "(?i)(tcp)|(udp)";
		// 校验工作节点地址
		if (isEmpty(addr)) {
			log.error("工作节点地址不能为空!");
			throw new JMSClientException("工作节点地址不能为空!", null);
		}
		String[] item = addr.split("//");
		if (item == null || item.length != 2) {
			log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
			throw new JMSClientException("工作节点地址格式错误,格式:[tcp://ip:port]!", null);
		}

		String prefix = item[0];
		String suffix = item[1];
		if (isEmpty(prefix) || isEmpty(suffix)) {
			log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
			throw new JMSClientException("工作节点地址格式错误,格式:[tcp://ip:port]!", null);
		}

		if (!Pattern.compile(regex).matcher(prefix).find()) {
			log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
			throw new JMSClientException("工作节点地址格式错误,格式:[tcp://ip:port]!",
					null);
		}

		// Drops the last character of the scheme, the colon in "tcp:", so "udp:" becomes "udp" and
		// is refused; the returned value is the host:port part without its scheme.
		prefix = prefix.substring(0, prefix.length() - 1);
		if (prefix.equalsIgnoreCase(ProtocolType.UDP.name())) {
			log.error("请求应答不支持udp协议!");
			throw new JMSClientException("请求应答不支持udp协议!", null);
		}
		return suffix;
	}

	/**
	 * 验证主题名称是否合法
	 * 
	 * @param topic
	 * @throws JMSClientException
	 */
	public static void checkTopic(String topic) throws JMSClientException {
		// The order here is blank, then pattern, then length, whereas checkGroup tests length
		// before pattern.
		if (UtilAll.isBlank(topic)) {
			log.error("The specified topicOrQueue is blank");
			throw new JMSClientException("The specified topicOrQueue is blank",
					null);
		}

		Pattern PATTERN = Pattern.compile(VALID_PATTERN_TOPIC);
		if (!regularExpressionMatcher(topic, PATTERN)) {
			// 主题名称%s不合法，命名只能以英文字母、阿拉伯数字、特殊字符,首字符必须是英文字母
			log.error(String.format(
					"主题名称[%s]仅支持英文输入，主题命名限定为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
					topic));
			throw new JMSClientException(
					String.format(
							"主题名称[%s]仅支持英文输入，主题命名限定为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母",
							topic), null);
		}

		if (topic.length() > SystemConfig.JMS_MAX_TOPIC_LEN) {
			log.error(String.format("The specified topicOrQueue is longer than topic max length %d.",
					SystemConfig.JMS_MAX_TOPIC_LEN));
			throw new JMSClientException(
					String.format(
							"The specified topicOrQueue is longer than topic max length %d.",
							SystemConfig.JMS_MAX_TOPIC_LEN), null);
		}
	}

	/**
	 * Only null and the zero-length string count as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(String value) {
		if (value == null || "".equals(value) || value.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 持久化模式验证 0、1、9
	 * 
	 * @param persistence
	 * @return
	 */
	public static boolean checkPersistence(String persistence) {
		// A null argument is simply not found, so it yields false.
		return Arrays.asList(persistence_arr).contains(persistence);
	}

	public static void checkTopicType(int topicType)
			throws JMSClientException {

		// Valid values are the TopicType ordinals, so reordering or inserting constants in that
		// enum changes which integers are accepted.
		Optional<TopicType> typeOptional = Arrays.stream(TopicType.values())
				.filter(t -> t.ordinal() == topicType).findAny();
		if (!typeOptional.isPresent()) {
			// The error lists every type as "[ordinal]-[explanation]", joined by commas.
			Optional<String> topicTypes = Arrays
					.stream(TopicType.values())
					.map(t -> String.format("[%d]-[%s]", t.ordinal(),
							t.getExplanation()))
					.reduce((p, n) -> p + "," + n);
			throw new JMSClientException("主题类型错误"+","+"主题类型可能的值为"
					+ topicTypes.orElse(""), null);
		}
	}

	/**
	 * 消息优先级验证 0-9
	 * 
	 * @param priority
	 * @return
	 */
	public static boolean checkPriority(String priority) {
		return Arrays.asList(priority_arr).contains(priority);
	}

	/**
	 * 验证拉取数据开始时间戳和结束时间戳
	 * 
	 * @param startTimeStamp
	 * @param endTimeStamp
	 * @throws JMSClientException
	 */
	public static void checkStartAndEndTimeStamp(long startTimeStamp,
			long endTimeStamp) throws JMSClientException {
		// 验证时间戳大小
		if (startTimeStamp <= 0 || endTimeStamp <= 0) {
			throw new JMSClientException("Time cannot be less than 0", null);
		} else {
			// Both stamps must be strictly positive, so zero fails as well as negatives; equal
			// stamps pass: start 1000 with end 1000 is accepted, but start 1001 with end 1000 is
			// not.
			if (startTimeStamp > endTimeStamp) {
				throw new JMSClientException(
						"Start time cannot be later than end time", null);
			}
		}

	}

	public static void checkDomainStrategy(DomainStrategy domainStrategy)
			throws JMSClientException {

		// An empty domain name passes here, because checkDomain accepts empty names.
		checkDomain(domainStrategy.getDomainName());

		if (!DomainStrategy.StrategyType.isInclude(domainStrategy.getStrategyType())) {
			throw new JMSClientException("error strategyType, " + " values may be "
					+ DomainStrategy.StrategyType.getInfo(), null);
		} else {
			// Strategy types are compared by ordinal; only the PERMISSION type has its user
			// entries checked, and a null user list is skipped.
			if (domainStrategy.getStrategyType() == DomainStrategy.StrategyType.PERMISSION
					.ordinal()) {
				if (domainStrategy.getUserInfo() != null) {
					for (DomainStrategy.UserInfo userInfo : domainStrategy.getUserInfo()) {
						checkDomainStrategyUserInfo(userInfo);
					}
				}
			}
		}
	}

	private static void checkDomainStrategyUserInfo(DomainStrategy.UserInfo userInfo)
			throws JMSClientException {
		// A null zone operation is allowed; only a non-null value that ZoneOperate does not
		// include fails.
		if (userInfo.getZoneOperate() != null
				&& !DomainStrategy.ZoneOperate.included(userInfo.getZoneOperate())) {
			throw new JMSClientException("error zoneCreate, " + "value may be "
					+ DomainStrategy.ZoneOperate.getInfo(), null);
		}
	}

	/**
	 * Sizes up to and including 4194304 bytes pass; the parameter is a long, so sizes beyond int
	 * range are still compared correctly.
	 */
	public static void checkPullReplayFileMessage(long MessageSize)
			throws JMSClientException {
		// 拉取回放消息一次性拉下最大字节 4M
		if (MessageSize > 4194304L) {
			log.error("Download message size [" + MessageSize
					+ "]over max value, MAX: " + 4194304);
			throw new JMSClientException(10008, "Download message size["
					+ MessageSize + "]over max value, MAX: "
					+ 4194304);
		}
	}
}
