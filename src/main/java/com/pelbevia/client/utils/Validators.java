package com.pelbevia.client.utils;

import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.inner.RequestProducer;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {

    private static Logger log = LoggerFactory.getLogger(Validators.class);

    /**
     * Accepts a leading ASCII letter followed by any mix of letters, digits, '.', '|', '_' and
     * '-'. The group and domain patterns are identical; for example "order.topic-1" matches and
     * "1order" does not.
     */
    public static final String VALID_PATTERN_TOPIC = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";

    public static final String VALID_PATTERN_GROUP = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";

    public static final String VALID_PATTERN_DOMAIN = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";

    /**
     * Matches a positive integer with no leading zero: "7" and "1024" match, while "0" and "007"
     * do not. With the 8-character cap in checkClientId, the largest accepted value is 99999999.
     */
    public static final String VALID_PATTERN_CLIENTID = "^[1-9]\\d*$";

    /**
     * Allowed persistence flags, held as strings and compared with String.equals by
     * checkPersistence.
     */
    public static final String[] persistence_arr = { "0", "1" };

    /**
     * Priority levels "0" through "9" as one-character strings, so checkPriority rejects values
     * such as "10" or " 1".
     */
    public static final String[] priority_arr = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /**
     * 域名称可以为空，非空时校验其长度和格式
     */
    public static void checkDomain(String domain) throws TLQClientException {
        // A null or empty domain is accepted with no further checks. A whitespace-only domain is
        // non-empty by isEmpty, so it reaches the pattern and fails there.
        if (!isEmpty(domain)) {
            Pattern PATTERN = Pattern.compile(VALID_PATTERN_DOMAIN);
            // Length is tested before the pattern, so an over-long name reports the length error
            // even if its characters are also invalid.
            if (domain.length() > 64) {
                log.error(
                        "the specified domain[" + domain + "] is longer than group max length " + 64);
                throw new TLQClientException("the specified domain is longer than group max length "
                        + 64, null);
            }
            if (!regularExpressionMatcher(domain, PATTERN)) {
                log.error(String.format("域名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线)的任意组合，首字符必需是英文字母", domain));
                throw new TLQClientException(
                        String.format("域名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线)的任意组合，首字符必需是英文字母", domain), null);
            }
        }
    }

    /**
     * 判断组名称  非空 且只有字母、数字、下划线、点组成
     */
    public static void checkGroup(String group) throws TLQClientException {
        // Unlike the domain, the group is mandatory, and blankness is decided by UtilAll.isBlank.
        if (UtilAll.isBlank(group)) {
            log.error("the specified group is null");
            throw new TLQClientException("the specified group is null", null);
        }

        Pattern PATTERN = Pattern.compile(VALID_PATTERN_GROUP);
        // Groups are capped at 32 characters, half the domain cap; exactly 32 passes.
        if (group.length() > 32) {
            log.error("the specified group[" + group + "] is longer than group max length " + 32);
            throw new TLQClientException("the specified group is longer than group max length "
                    + 32, null);
        }
        if (!regularExpressionMatcher(group, PATTERN)) {
            log.error(String.format("组名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母", group));
            throw new TLQClientException(
                    String.format("组名称[%s]仅支持为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母", group), null);
        }
    }

    /**
     * 检查 拉取消息的模式是否支持当前节点数量（PullLatest、PullOffset 只支持单节点）
     */
    public static void checkPullMessageType(Set<TopicBrokerInfo> brokerInfoSet, PullType pullType)
        throws TLQClientException {
        // With no broker info there is nothing to compare, so any pull type passes.
        if (brokerInfoSet == null || brokerInfoSet.isEmpty()) {
            return;
        }
        switch (pullType) {
            case PullLatest:
            case PullOffset:
                // PullLatest and PullOffset fail only when more than one broker is in the set;
                // after passing, the case falls through to default and returns. Any other pull
                // type passes whatever the set size.
                if (brokerInfoSet.size() > 1) {
                    log.error("offset=-2 和 offset>=0 只支持单节点模式!");
                    throw new TLQClientException(-1, "offset=-2 和 offset>=0 只支持单节点模式!");
                }
            default:
                break;
        }
    }

    public static void checkClientId(String clientId) throws TLQClientException {
        if (UtilAll.isBlank(clientId)) {
            log.error("the specified clientId is null");
            throw new TLQClientException("the specified clientId is null", null);
        }
        // Length is tested before the pattern, so "123456789" (9 characters) is rejected for
        // length even though it is numeric.
        if (clientId.length() > 8) {
            log.error("the specified clientId [{}] is longer than clientId max length {}", clientId,
                8);
            throw new TLQClientException("the specified clientId is longer than clientId max length "
                    + 8, null);
        }
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_CLIENTID);
        if (!regularExpressionMatcher(clientId, PATTERN)) {
            log.error(String.format("clientId[%s]仅支持为整数", clientId));
            throw new TLQClientException(String.format("clientId[%s]仅支持为整数", clientId), null);
        }
    }

    public static void checkProducerId(String producerId) throws TLQClientException {
        if (UtilAll.isBlank(producerId)) {
            throw new TLQClientException("the specified producerId is null", null);
        }
        // Producer ids get only the blank test and the 64-character cap; no character pattern is
        // applied, unlike client ids.
        if (producerId.length() > 64) {
            throw new TLQClientException("the specified producerId is longer than clientId max length "
                    + 64, null);
        }

    }

    public static void checkConsumerId(String consumerId) throws TLQClientException {
        if (UtilAll.isBlank(consumerId)) {
            throw new TLQClientException("the specified consumerId is null", null);
        }
        // Same rules as checkProducerId: the id must be non-blank and at most 64 characters, with
        // any characters allowed.
        if (consumerId.length() > 64) {
            throw new TLQClientException("the specified consumerId is longer than clientId max length "
                    + 64, null);
        }
    }

    public static boolean regularExpressionMatcher(String origin, Pattern pattern) {
        // A null pattern is treated as no constraint and passes any string.
        if (pattern == null) {
            return true;
        }
        Matcher matcher = pattern.matcher(origin);
        // matches() tests the entire string, not a substring, so "abc!" fails the topic pattern
        // even though "abc" fits it.
        return matcher.matches();
    }

    /**
     * 校验批量消息
     */
    public static void checkBatchMessage(Collection<Message> messages, TLQProducerInner defaultMQProducer)
        throws TLQClientException {
        // The protocol is checked before content, so a UDP producer is rejected even for a null or
        // empty batch.
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("UDP模式下 暂时不支持主题批量发送信息!");
            throw new TLQClientException(10008, "UDP模式下 暂时不支持主题批量发送信息!");
        }
        if (null == messages || messages.isEmpty()) {
            log.error("the batch message is null!");
            throw new TLQClientException(10008, "the batch message is null");
        }
        int messageSize = 0;
        // Each message is first validated alone, including its own size limit. It then adds its
        // body length plus its serialized attribute size to a running total.
        for (Message message : messages) {
            checkMessage(message, defaultMQProducer);
            int arrtSize = getAttrMessageSize(message.getAttr());
            messageSize += (message.getBody().length + arrtSize);
        }
        // The batch total must also fit the single-message limit. For example, two messages each
        // with a 100-byte body and 20-byte attributes sum to 240, which must not exceed the
        // protocol's limit.
        checkMaxMessageSize(defaultMQProducer, messageSize);
    }

    /**
     * 校验文件消息
     */
    public static void checkFileMessage(FileMessage msg, TLQProducerInner defaultMQProducer) throws TLQClientException,
        IOException {
        if (null == msg) {
            log.error("the FileMessage is null");
            throw new TLQClientException(10008, "the FileMessage is null");
        }
        // topic或队列
        checkTopic(msg.getTopicOrQueue());
        // The topic is checked first, so a file message with both a bad topic and a missing file
        // reports the topic error.
        if (null == msg.getFile()) {
            log.error("the FileMessage file is null");
            throw new TLQClientException(10008, "the FileMessage file is null");
        }
        if (msg.getFile().isDirectory()) {
            log.error("the file is directory");
            throw new TLQClientException(10008, "the file is directory");
        }
        // Directories were rejected just above, so failing isFile here means the path does not
        // exist or is not a regular file.
        if (!msg.getFile().isFile()) {
            log.error("the file does not exist");
            throw new TLQClientException(10008, "the file does not exist");
        }
        // Attribute size is the length of the MessageUtils.mapToBytes output. No total-size check
        // follows, because the body is a file. getCanonicalPath further down can throw
        // IOException, which this method propagates.
        int arrtSize = getAttrMessageSize(msg.getAttr());
        // 检查属性大小
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);
        // 检查文件名
        checkFileName(msg.getFile().getName());
        // 检查文件路径
        checkFilePath(msg.getFile().getParent());

        // 检查文件路径+文件名
        checkFilePathAndName(msg.getFile().getCanonicalPath());

        // 检查管理节点地址
        if (Validators.isEmpty(defaultMQProducer.getNamesrvAddr())) {
            // The name server address and UDP checks run after all file checks, so a UDP producer
            // with a bad file gets the file error first.
            throw new TLQClientException(10008, "管理节点地址不能为空!");
        }
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("UDP模式下 暂时不支持发送文件信息!");
            throw new TLQClientException(10008, "UDP模式下 暂时不支持发送文件信息!");
        }
    }

    public static void checkFileName(String fileName) throws TLQClientException {
        // Null or empty names pass, and only lengths over 255 are rejected, so a name of exactly
        // 255 characters is allowed.
        if (!isEmpty(fileName) && fileName.length() > 255) {
            log.error("the file name[" + fileName + "] size over max value, MAX: " + 255);
            throw new TLQClientException(10008, "the file name[" + fileName
                    + "] size over max value, MAX: " + 255);
        }
    }

    public static void checkFilePath(String filePath) throws TLQClientException {
        // File.getParent returns null for a bare file name, and null or empty values skip the
        // check.
        if (!isEmpty(filePath) && filePath.length() > 512) {
            log.error("the file path[" + filePath + "] size over max value, MAX: " + 512);
            throw new TLQClientException(10008, "the file path[" + filePath
                    + "] size over max value, MAX: " + 512);
        }
    }

    public static void checkFilePathAndName(String filePathAndName) throws TLQClientException {
        // Shares the 512 limit with checkFilePath but applies it to the full canonical path, which
        // includes the file name.
        if (!isEmpty(filePathAndName) && filePathAndName.length() > 512) {
            log.error("the file path+name size over max value, MAX: " + 512);
            throw new TLQClientException(10008, "the file path+name size over max value, MAX: "
                    + 512);
        }
    }

    /**
     * 判断文件路径是否为已存在的目录，路径为空时取环境变量 T9CLIFILESDIR
     */
    public static String checkConsumerFilePath(String path) throws TLQClientException {
        String dir = "";
        // An explicit path wins, and the T9CLIFILESDIR environment variable is read only when path
        // is null or empty.
        if (isEmpty(path)) {
            dir = System.getenv("T9CLIFILESDIR");
        } else {
            dir = path;
        }

        if (isEmpty(dir)) {
            log.error("the file path is null");
            throw new TLQClientException("the file path is null", null);
        }

        File file = new File(dir);
        // isDirectory is false both for a missing path and for a regular file, so both fail here.
        // The directory string is returned as given, not canonicalized.
        if (!file.isDirectory()) {
            log.error("the file path [{}] not directory ", dir);
            throw new TLQClientException(10008, "the file path not directory");
        }
        return dir;
    }

    /**
     * 校验批量拉取消息数量
     */

    public static int checkPullMaxNums(TLQConsumerInner consumerInner, int maxNums) throws TLQClientException {
        // 队列模式下单次拉取消息只支持一条
        if (consumerInner.getModeType() == ModeType.QUEUE) {
            // In QUEUE mode the requested count is ignored, even out-of-range values such as 0 or
            // 5000, and 1 is returned.
            return 1;
        }

        // The range is inclusive: 1 and 2000 pass, while 0 and 2001 throw.
        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
        return maxNums;
    }

    public static void checkRequestPullMaxNums(int maxNums) throws TLQClientException {
        // Same range as checkPullMaxNums, but with no queue-mode clamp and nothing returned.
        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
    }

    /**
     * 判断 当前协议不支持 消息拉取
     */
    public static void checkConsumerPullMode(TLQConsumerInner consumerInner) throws TLQClientException {
        // Only UDP is rejected; every other protocol type passes.
        if (consumerInner.getProtocolType() == ProtocolType.UDP) {
            log.error("UDP模式下 暂时不支持拉取信息!");
            throw new TLQClientException(10008, "UDP模式下 暂时不支持拉取信息!");
        }
    }

    /**
     * 校验consumer模式类型
     */
    public static void checkConsumerModeType(TLQConsumerInner consumerInner, PullType pullType)
        throws TLQClientException {
        // A null pull type is rejected first so that it gets its own message.
        if (pullType == null) {
            log.error("the consumer PullType is null !");
            throw new TLQClientException(10008, "the consumer PullType is null !");
        }
        // 队列模式下只能拉取 使用服务端的消费历史记录处理信息
        if (consumerInner.getModeType() == ModeType.QUEUE && pullType != PullType.PullContinue) {
            // In QUEUE mode only PullContinue is allowed; other modes accept any non-null pull
            // type.
            log.error("队列模式下 consumer只支持使用服务端的消费历史记录[PullType=PullContinue]!");
            throw new TLQClientException(10008,
                "队列模式下 consumer只支持使用服务端的消费历史记录[PullType=PullContinue]!");
        }
    }

    public static void checkRequestMessage(RequestMessage msg, RequestProducer defaultMQProducer)
        throws TLQClientException {
        if (null == msg) {
            log.error("the request message is null");
            throw new TLQClientException(10008, "the request message is null");
        }

        if (null == msg.getBody()) {
            log.error("the request message body is null");
            throw new TLQClientException(10008, "the request message body is null");
        }

        // A zero-length body is reported separately from a null body.
        if (0 == msg.getBody().length) {
            log.error("the request message body length is zero");
            throw new TLQClientException(10008, "the request message body length is zero");
        }

        // CollectionUtils.isEmpty treats null and empty service-name collections alike.
        if (CollectionUtils.isEmpty(msg.getSvcnames())) {
            log.error("请求的服务名称不能为空!");
            throw new TLQClientException(10008, "请求的服务名称不能为空!");
        }

        // 检查服务名称
        for (String svcname : msg.getSvcnames()) {
            // Each name is checked only for length, so null or empty names inside the collection
            // pass.
            checkSvcname(svcname);
        }

        // 4194304 is 4 × 1024 × 1024 bytes, and a body of exactly that size passes. Attribute size
        // is not counted here, unlike checkMessage.
        if (msg.getBody().length > 4194304) {
            log.error(" the message body size over max value, MAX: 4194304");
            throw new TLQClientException(10008, " the message body size over max value, MAX: 4194304");
        }

    }

    public static void checkSvcname(String svcname) throws TLQClientException {
        // Null or empty names pass, and only names longer than 256 characters are rejected.
        if (!Validators.isEmpty(svcname) && svcname.length() > 256) {
            log.error("the svcname is longer than svcname max length " + 256);
            throw new TLQClientException("the svcname is longer than svcname max length " + 256,
                null);
        }
    }

    public static void checkMessage(Message msg, TLQProducerInner defaultMQProducer) throws TLQClientException {
        if (null == msg) {
            log.error("the message is null");
            throw new TLQClientException(10008, "the message is null");
        }
        // topic或队列
        checkTopic(msg.getTopicOrQueue());

        // Null and zero-length bodies are separate errors, both checked before any size limit.
        if (null == msg.getBody()) {
            log.error("the message body is null");
            throw new TLQClientException(10008, "the message body is null");
        }
        if (0 == msg.getBody().length) {
            log.error("the message body length is zero");
            throw new TLQClientException(10008, "the message body length is zero");
        }

        // Attributes are serialized once, and the byte count is used both for the attribute cap
        // and for the body-plus-attributes total.
        int arrtSize = getAttrMessageSize(msg.getAttr());
        // 检查属性大小
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);

        // 检查消息大小是否 符合发送协议 的范围
        checkMaxMessageSize(defaultMQProducer, msg.getBody().length + arrtSize);

        // 检查管理节点地址
        if (Validators.isEmpty(defaultMQProducer.getNamesrvAddr())) {
            // The address check runs last, so size errors are reported before a missing name
            // server address.
            log.error("管理节点地址不能为空!");
            throw new TLQClientException(10008, "管理节点地址不能为空!");
        }
    }

    private static int getAttrMessageSize(Map<String, Object> attr) {
        int arrtSize = 0;
        // A null or empty map counts as 0 bytes without serializing, and a null result from
        // mapToBytes also counts as 0.
        if (attr != null && !attr.isEmpty()) {
            byte[] bytes = MessageUtils.mapToBytes(attr);
            if (bytes != null) {
                arrtSize = bytes.length;
            }
        }
        return arrtSize;
    }

    public static void checkMaxMessageAttrSize(TLQProducerInner defaultMQProducer, int length)
        throws TLQClientException {
        // The limit is inclusive: 65535 bytes pass and 65536 throw.
        if (length > 65535) {
            log.error(" the message attr size over max value, MAX: 65535");
            throw new TLQClientException(10008, "the message attr size over max value, MAX: 65535");
        }
    }

    public static void checkMaxMessageSize(TLQProducerInner defaultMQProducer, int length) throws TLQClientException {
        // UDP producers are checked against getUdpMaxMessageSize, and every other protocol type
        // falls to default and uses getMaxMessageSize. Both comparisons allow a length equal to
        // the limit.
        switch (defaultMQProducer.getProtocolType()) {
            case UDP:
                if (length > defaultMQProducer.getUdpMaxMessageSize()) {
                    log.error("In UDP mode the message body size plus properties size over max value, MAX: "
                            + defaultMQProducer.getUdpMaxMessageSize());
                    throw new TLQClientException(
                        10008,
                        "In UDP mode the message body size plus properties size over max value, MAX: "
                                + defaultMQProducer.getUdpMaxMessageSize());
                }
                break;

            default:
                if (length > defaultMQProducer.getMaxMessageSize()) {
                    log.error("In TCP mode the message body size plus properties size over max value, MAX: "
                            + defaultMQProducer.getMaxMessageSize());
                    throw new TLQClientException(
                        10008,
                        "In TCP mode the message body size plus properties size over max value, MAX: "
                                + defaultMQProducer.getMaxMessageSize());
                }
                break;
        }
    }

    /**
     * eg：tcp://127.0.0.1:8081
     * 
     * @param addr
     * @return 去掉协议前缀后的地址
     * @throws TLQClientException
     */
    public static String getBrokerAddr(String addr) throws TLQClientException {
        // Case-insensitive, so "TCP", "tcp" and "Udp" prefixes all match.
        String regex = "(?i)(tcp)|(udp)";
        if (isEmpty(addr)) {
            log.error("工作节点地址不能为空!");
            throw new TLQClientException("工作节点地址不能为空!", null);
        }
        String[] item = addr.split("//");
        if (item == null || item.length != 2) {
            log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("工作节点地址格式错误,格式:[tcp://ip:port]!", null);
        }
        String prefix = item[0];// 前缀
        String suffix = item[1];// 后缀
        if (isEmpty(prefix) || isEmpty(suffix)) {
            log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("工作节点地址格式错误,格式:[tcp://ip:port]!", null);
        }
        Matcher m = Pattern.compile(regex).matcher(prefix);
        // find() searches inside the prefix rather than requiring the whole prefix to match.
        if (!m.find()) {
            log.error("工作节点地址格式错误,格式:[tcp://ip:port]!");
            throw new TLQClientException("工作节点地址格式错误,格式:[tcp://ip:port]!", null);
        }
        // Drops the last character of the prefix, the ':' in "tcp:", leaving "tcp" for the UDP
        // comparison.
        prefix = prefix.substring(0, prefix.length() - 1);
        if (prefix.equalsIgnoreCase("udp")) {
            log.error("请求应答不支持udp协议!");
            throw new TLQClientException("请求应答不支持udp协议!", null);
        }
        return suffix;
    }

    public static void checkTopic(String topic) throws TLQClientException {
        // The topic or queue name is mandatory, and blankness is decided by UtilAll.isBlank.
        if (UtilAll.isBlank(topic)) {
            log.error("The specified topicOrQueue is blank");
            throw new TLQClientException("The specified topicOrQueue is blank", null);
        }

        Pattern PATTERN = Pattern.compile(VALID_PATTERN_TOPIC);
        // Here the pattern is tested before the 128-character length cap, the reverse of the
        // domain and group checks. An over-long name with invalid characters therefore reports the
        // character rule.
        if (!regularExpressionMatcher(topic, PATTERN)) {
            log.error(String.format("主题名称[%s]仅支持英文输入，主题命名限定为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母", topic));
            throw new TLQClientException(String.format(
                "主题名称[%s]仅支持英文输入，主题命名限定为英文字母、阿拉伯数字、特殊字符(下划线、点)的任意组合，首字符必需是英文字母", topic), null);
        }
        if (topic.length() > 128) {
            log.error(String.format("The specified topicOrQueue is longer than topic max length %d.",
                128));
            throw new TLQClientException(String.format(
                "The specified topicOrQueue is longer than topic max length %d.", 128), null);
        }
    }

    public static boolean isEmpty(String value) {
        // True only for null or zero length; a whitespace-only string counts as non-empty.
        return value == null || "".equals(value) || value.length() == 0;
    }

    public static boolean checkPersistence(String persistence) {
        // contains uses equals, so only the exact strings "0" or "1" match, and null returns
        // false.
        return Arrays.asList(persistence_arr).contains(persistence);
    }

    public static boolean checkPriority(String priority) {
        // Only the exact single-digit strings "0" through "9" match; "10", "-1" or null return
        // false.
        return Arrays.asList(priority_arr).contains(priority);
    }
}
