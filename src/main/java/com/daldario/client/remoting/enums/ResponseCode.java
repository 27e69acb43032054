/*
 * Maps each numeric status code that a broker or a name server can return to a readable remark,
 * with each source numbering its codes on its own. Every constant holds a ResponseCodeType, an int
 * code and a remark. getStateCodeForRemark scans the constants to turn a (type, code) pair back
 * into its remark, so it is the pair, not the number alone, that identifies an entry.
 */
package com.daldario.client.remoting.enums;

public enum ResponseCode {
	
    /**
     * Broker codes run without gaps from 0 to 43 in declaration order. The CB_ entries are tagged
     * BROKER too, so they share this numbering.
     */
    BN_SUCCESS(ResponseCodeType.BROKER, 0, "成功"),
    BN_FAIL(ResponseCodeType.BROKER, 1, "失败"),
    BN_INVALID_ARGUMENT(ResponseCodeType.BROKER, 2, "参数无效"),
    BN_NO_ENOUGH_MEMORY(ResponseCodeType.BROKER, 3, "内存不足"),
    BN_REQUEST_TIMEOUT(ResponseCodeType.BROKER, 4, "请求超时"),
    BN_ENCODE_ERR(ResponseCodeType.BROKER, 5, "编码异常"),
    BN_DECODE_ERR(ResponseCodeType.BROKER, 6, "解码异常"),
    BN_OUTOF_DISK_SPACE(ResponseCodeType.BROKER, 7, "磁盘空间不足"),
    BN_TOPIC_NOT_EXIST(ResponseCodeType.BROKER, 8, "topic不存在"),
    BN_QUEUE_NOT_EXIST(ResponseCodeType.BROKER, 9, "队列不存在"),
    BN_MESSAGE_SIZE_INCORRECT(ResponseCodeType.BROKER, 10, "消息大小错误"),
    BN_CONSUME_QUEUE_BUSY(ResponseCodeType.BROKER, 11, "目前没有合适consmequeue分配"),
    BN_CONSUME_QUEUE_NO_FOUND(ResponseCodeType.BROKER, 12, "consumer队列没有找到"),
    BN_CONSUME_HAS_REGISTER(ResponseCodeType.BROKER, 13, "消费者已注册"),
    BN_CONSUMER_NOT_REGISTER(ResponseCodeType.BROKER, 14, "消费者未注册"),
    BN_PRODUCER_HAS_REGISTER(ResponseCodeType.BROKER, 15, "消生产者已经注册"),
    BN_PRODUCER_NOT_REGISTER(ResponseCodeType.BROKER, 16, "生产者未注册"),
    BN_COMMITLOG_ERROR(ResponseCodeType.BROKER, 17, "持久化消息异常"),
    BN_INVALID_CMDTYPE(ResponseCodeType.BROKER, 18, "CMDTYPE无效"),
    BN_UNPACK_PROTOBUF_ERR(ResponseCodeType.BROKER,19,"解包协议错误"),
    BN_OTHER_FILE_TRANSMIT(ResponseCodeType.BROKER,20,"有其它未传输完成的文件消息正在传输"),
    BN_MESSAGE_NOT_FOUND(ResponseCodeType.BROKER,21,"MESSAGE_NOT_FOUND"),
    BN_NO_HISTORY(ResponseCodeType.BROKER,22,"BN_NO_HISTORY"),
    CB_REQUESTOR_HAS_REGISTER(ResponseCodeType.BROKER,23,"请求者已经注册"),
    CB_REQUESTOR_NOT_REGISTER(ResponseCodeType.BROKER,24,"请求者未注册"),
    CB_REPLIER_HAS_REGISTER(ResponseCodeType.BROKER,25,"应答者已经注册"),
    CB_REPLIER_NOT_REGISTER(ResponseCodeType.BROKER,26,"应答者未注册"),
    CB_RESOURCE_BUSY(ResponseCodeType.BROKER,27,"资源繁忙"),
    BN_UNKNOWN_ERR(ResponseCodeType.BROKER,28,"未知错误"),
    CB_REQRPL_SERVICE_CLOSE(ResponseCodeType.BROKER,29,"请求应答服务未开启或已关闭"),
    CB_SVCNAME_ADD_ERROR(ResponseCodeType.BROKER,30,"服务名添加失败"),
    CB_REPLIER_ADD_ERROR(ResponseCodeType.BROKER,31,"应答者添加失败"),
    CB_REPLIER_TID_INVALID(ResponseCodeType.BROKER,32,"应答者tid无效"),
    CB_REQUEST_FWD_ERROR(ResponseCodeType.BROKER,33,"请求转发失败"),
    CB_REQUEST_QUEUE_BUSY(ResponseCodeType.BROKER,34,"请求队列已满"),
    CB_REQUEST_REPLIER_NOT_EXIST(ResponseCodeType.BROKER,35,"请求的对应服务没有应答者"),
    CB_SVCNAME_HAS_ADVERTISED(ResponseCodeType.BROKER,36,"服务名已发布"),
    CB_SVCNAME_NOT_ADVERTISE(ResponseCodeType.BROKER,37,"服务名未发布"),
    CB_CONN_REG_MULTIPLE(ResponseCodeType.BROKER,38,"连接重复注册"),
    CB_CONN_REG_FORBID(ResponseCodeType.BROKER,39,"连接被禁止注册"),
    CB_DOMAIN_NOT_EXIST(ResponseCodeType.BROKER,40,"域名不存在"),
    CB_PLAYBACK_FILE_NOT_EXIST(ResponseCodeType.BROKER,41,"回放文件不存在"),
    CB_PB_DOMAIN_HISTORY_NOT_EXIST(ResponseCodeType.BROKER,42,"回放域名历史不存在"),
    CB_TOPIC_NOT_SUBSCRIPTION(ResponseCodeType.BROKER, 43, "该主题未订阅"),
    //NAME SERVER 返回错误码
    CN_UNMATCHED_CONDITIONS(ResponseCodeType.NAMESVR, 2, "没有匹配到对应的broker"),
    /**
     * Together with the entry just above, name server codes run from 2 to 23 and reuse numbers
     * that broker codes already take: 2 is CN_UNMATCHED_CONDITIONS here but BN_INVALID_ARGUMENT
     * for the broker. No name server entry has code 0 or 1, so a lookup of those finds no remark.
     */
    CN_NO_ENOUGH_MEMORY(ResponseCodeType.NAMESVR, 3, "内存分配失败"),
    CN_REQUEST_TIMEOUT(ResponseCodeType.NAMESVR, 4, "请求超时"),
    CN_ENCODE_ERR(ResponseCodeType.NAMESVR, 5, "编码异常"),
    CN_DECODE_ERR(ResponseCodeType.NAMESVR, 6, "解码异常"),
    CN_TOPIC_NOT_EXIST(ResponseCodeType.NAMESVR, 7, "主题不存在"),
    CN_QUEUE_NOT_EXIST(ResponseCodeType.NAMESVR, 8, "队列不存在"),
    CN_MESSAGE_SIZE_INCORRECT(ResponseCodeType.NAMESVR, 9, "消息大小错误"),
    CN_INVALID_PARAMETER(ResponseCodeType.NAMESVR,10,"无效的参数"),
    CN_QUERY_ERROR(ResponseCodeType.NAMESVR,11,"查询失败"),
    CN_UNKNOWN_ERR(ResponseCodeType.NAMESVR,12,"未知错误"),
    CN_BUILD_RELEVANCY_FAIL(ResponseCodeType.NAMESVR,13,"建立关联失败"),
    CN_CLIENT_NOT_EXIST(ResponseCodeType.NAMESVR,14,"客户端不存在"),
    CN_ADD_TOPIC_FAILED(ResponseCodeType.NAMESVR,15,"添加主题失败"),
    CN_ZONE_NOT_EXIST(ResponseCodeType.NAMESVR,16,"通信域不存在"),
    CN_SAVE_TO_XML_FAILED(ResponseCodeType.NAMESVR,17,"保存xml失败"),
    CN_RELATED_ZONE_NOT_EXIST(ResponseCodeType.NAMESVR,18,"关联域不存在"),
    CN_ADD_ZONE_FAILED(ResponseCodeType.NAMESVR,19,"添加通信域失败"),
    CN_DEL_ZONE_FAILED(ResponseCodeType.NAMESVR,20,"删除通信域失败"),
    CN_DEL_TOPIC_FAILED(ResponseCodeType.NAMESVR,21,"删除主题失败"),
    CN_TOPIC_MODIFY_FAILED(ResponseCodeType.NAMESVR,22,"主题修改失败"),
    CN_TOPIC_TYPE_INVALID(ResponseCodeType.NAMESVR,23,"主题类型无效");

    /**
     * Keeps the two code spaces apart, so stateCode and remark only mean something together with
     * it.
     */
    private ResponseCodeType type;
    private int stateCode;

    private String remark;
    private ResponseCode(ResponseCodeType type, int stateCode, String remark) {
        this.type = type;
        this.stateCode = stateCode;
        this.remark = remark;
    }

    public int getStateCode() {
        return stateCode;
    }

    /**
     * Each enum constant is a single shared instance, so a change made here is seen by every
     * caller and by getStateCodeForRemark for the rest of the run.
     */
    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ResponseCodeType getType() {
        return type;
    }

    public void setType(ResponseCodeType type) {
        this.type = type;
    }
    /**
     * Scans values() in declaration order and returns the remark of the first constant whose type
     * and code both match. Example: (NAMESVR, 4) skips BN_REQUEST_TIMEOUT, which is BROKER 4, and
     * returns the remark of CN_REQUEST_TIMEOUT. (BROKER, 44), (NAMESVR, 0) and a null type match
     * no constant.
     */
    public static String getStateCodeForRemark(ResponseCodeType responseCodeType,int stateCode){
        for(ResponseCode type:ResponseCode.values()){
            if(responseCodeType == type.type){
                if(type.stateCode == stateCode){
                    return type.remark;
                }
            }
        }
        // An unknown pair yields an empty string rather than null, so callers can use the result
        // directly.
        return "";
    }
}
