/*
 * Turns a raw protobuf payload from the network into a RemotingCommand, choosing the message type
 * from a numeric command type. The single static method switches on that number and parses the
 * bytes with the matching ClientMessageData parser. It then copies the request id, the version
 * number and, for most types, the result code out of the parsed message. Each result is also
 * tagged NAMESVR or BROKER, and that tag together with the status code selects the remark text
 * through ResponseCode. Callers get a populated command back even when the type is unknown or the
 * bytes fail to parse; in those cases the message is null and the numeric fields keep their zero
 * defaults.
 */
package com.daldario.client.remoting.netty;

import com.google.protobuf.InvalidProtocolBufferException;
import com.daldario.client.remoting.enums.CB_REQUEST;
import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.enums.CN_TOPIC_ZONE_RESPONSE;
import com.daldario.client.remoting.enums.ResponseCode;
import com.daldario.client.remoting.enums.ResponseCodeType;
import com.daldario.client.remoting.protocol.ClientMessageData;
import com.daldario.client.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No instances are needed: the method is static and reads no state besides the logger.
 */
public class MessageDecoderUtils {
	
	/**
	 * Used in the shown code only to report parse failures in the catch block at the end of the
	 * method.
	 */
	private static Logger log = LoggerFactory.getLogger(MessageDecoderUtils.class);
	
	/**
	 * Dispatches on commandtype to pick one protobuf type, then builds the command from whatever
	 * the switch left in the locals. Each case sets responseCodeType first, parses next, and only
	 * then assigns object, requestId, statusCode and verNo. A parse failure therefore leaves those
	 * four at their initial values while responseCodeType may already hold the case's value.
	 * Example: commandtype 504 with bytes that do not parse yields opaque 0, a null message,
	 * status 0 and the NAMESVR remark for code 0.
	 */
	public static RemotingCommand MessageDecoderToRemotingCommand(byte[] body,int commandtype) {
		
		// Created up front and filled only after the switch, so the paths that end normally or
		// through the catch block all return this same instance, including unknown types and parse
		// errors.
		RemotingCommand command = new RemotingCommand();
		
		// Holds the parsed protobuf message. It stays null for an unhandled command type or a
		// failed parse, and it is stored as the command's message as is.
		Object object = null;
		
		// Starts at 0 and is set from the common header's request id; that 0 becomes the opaque
		// value when nothing was parsed.
		Integer requestId = 0;
		
		// Stays 0 for the types whose case never reads a result code: 503, 504, the two CB_REQUEST
		// requestor labels and the broker heartbeat response. For those types ResponseCode is
		// handed 0.
		int statusCode = 0;
		
		// Copied from the common header's version number in each case that parses successfully.
		int verNo = 0;
		
		// Defaults to BROKER. Most cases overwrite it, but the two register/unregister client
		// labels, when entered directly, keep this default while 501 and 502 reach the same code
		// carrying NAMESVR.
		ResponseCodeType responseCodeType = ResponseCodeType.BROKER;
		
		// Only InvalidProtocolBufferException from parseFrom is caught; any other exception thrown
		// inside the switch leaves the method without building a command.
		try {
			
			switch (commandtype) {
			// 502 and 501 have no break, so both run on into the client register/unregister case
			// and parse the body as ClientMessageData.Client. The net result for either number is
			// NAMESVR with a Client message.
			case 502:
			
				responseCodeType = ResponseCodeType.NAMESVR;

			// Falls through as well; this assignment is what carries NAMESVR into the shared
			// Client parsing below when entry was at 501 or 502.
			case 501:

				responseCodeType = ResponseCodeType.NAMESVR;

			// Reached directly for these two labels and by fall-through from 501 and 502. It sets
			// no responseCodeType itself, so the tag depends on where control entered.
			case CB_RESPONSE.CB_RSP_REGISTER_CLIENT:
			case CB_RESPONSE.CB_RSP_UNREGISTER_CLIENT:

				// these commands share the generic client message
				ClientMessageData.Client cbClient = ClientMessageData.Client.parseFrom(body);
				// Request id, result code and version all come from the Client's common header.
				object = cbClient;
				requestId = cbClient.getCommonHeader().getRequestId();
				statusCode = cbClient.getCommonHeader().getResultCode();
				verNo = cbClient.getCommonHeader().getVerNo();
				break;
			// The heartbeat response sets only request id and version, so the status code passed
			// on is 0.
			case 503:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.SLClientHeartbeatResponse cbBeartbeatResponse = ClientMessageData.SLClientHeartbeatResponse.parseFrom(body);
				object = cbBeartbeatResponse;
				requestId = cbBeartbeatResponse.getCommonHeader().getRequestId();
				verNo = cbBeartbeatResponse.getCommonHeader().getVerNo();
				break;
			// Like 503, no result code is read here, so the remark is looked up for code 0 under
			// NAMESVR.
			case 504:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.SLTopicRouteResponse topicRouteResponse = ClientMessageData.SLTopicRouteResponse.parseFrom(body);
				object = topicRouteResponse;
				requestId = topicRouteResponse.getCommonHeader().getRequestId();
				verNo = topicRouteResponse.getCommonHeader().getVerNo();
				break;
			// Unlike its neighbours, the status code comes from the ack's own top-level result
			// code field rather than from the common header.
			case 505:

				responseCodeType = ResponseCodeType.NAMESVR;
				
				ClientMessageData.CNConsumeRollbackByTimeAck rollbackByTimeAck = ClientMessageData.CNConsumeRollbackByTimeAck.parseFrom(body);
				object = rollbackByTimeAck;
				requestId = rollbackByTimeAck.getCommonHeader().getRequestId();
				verNo = rollbackByTimeAck.getCommonHeader().getVerNo();
				statusCode = rollbackByTimeAck.getResultCode();
				break;
			// 508 through 515 follow one pattern: set NAMESVR, parse the ack type for that number,
			// and take request id, version and result code from the common header.
			case 508:

				responseCodeType = ResponseCodeType.NAMESVR;
				
				ClientMessageData.CNRegisterRequestorAck cnRegisterRequestorAck = ClientMessageData.CNRegisterRequestorAck.parseFrom(body);
				object = cnRegisterRequestorAck;
				requestId = cnRegisterRequestorAck.getCommonHeader().getRequestId();
				verNo = cnRegisterRequestorAck.getCommonHeader().getVerNo();
				statusCode = cnRegisterRequestorAck.getCommonHeader().getResultCode();
				break;
			case 509:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNRouteRequestorAck  cnRouteRequestorAck= ClientMessageData.CNRouteRequestorAck.parseFrom(body);
				object = cnRouteRequestorAck;
				requestId = cnRouteRequestorAck.getCommonHeader().getRequestId();
				verNo = cnRouteRequestorAck.getCommonHeader().getVerNo();
				statusCode = cnRouteRequestorAck.getCommonHeader().getResultCode();
				break;
			case 510:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNHeartbeatRequestorAck cnHeartbeatRequestorAck = ClientMessageData.CNHeartbeatRequestorAck.parseFrom(body);
				object = cnHeartbeatRequestorAck;
				requestId = cnHeartbeatRequestorAck.getCommonHeader().getRequestId();
				verNo = cnHeartbeatRequestorAck.getCommonHeader().getVerNo();
				statusCode = cnHeartbeatRequestorAck.getCommonHeader().getResultCode();
				break;
			case 511:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNUnRegisterRequestorAck cnUnRegisterRequestorAck = ClientMessageData.CNUnRegisterRequestorAck.parseFrom(body);
				object = cnUnRegisterRequestorAck;
				requestId = cnUnRegisterRequestorAck.getCommonHeader().getRequestId();
				verNo = cnUnRegisterRequestorAck.getCommonHeader().getVerNo();
				statusCode = cnUnRegisterRequestorAck.getCommonHeader().getResultCode();
				break;
			case 512:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNRegisterReplierAck cnRegisterReplierAck = ClientMessageData.CNRegisterReplierAck.parseFrom(body);
				object = cnRegisterReplierAck;
				requestId = cnRegisterReplierAck.getCommonHeader().getRequestId();
				verNo = cnRegisterReplierAck.getCommonHeader().getVerNo();
				statusCode = cnRegisterReplierAck.getCommonHeader().getResultCode();
				break;
			case 513:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNRouteReplierAck cnRouteReplierAck = ClientMessageData.CNRouteReplierAck.parseFrom(body);
				object = cnRouteReplierAck;
				requestId = cnRouteReplierAck.getCommonHeader().getRequestId();
				verNo = cnRouteReplierAck.getCommonHeader().getVerNo();
				statusCode = cnRouteReplierAck.getCommonHeader().getResultCode();
				break;
			case 514:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNHeartbeatReplierAck cnHeartbeatReplierAck = ClientMessageData.CNHeartbeatReplierAck.parseFrom(body);
				object = cnHeartbeatReplierAck;
				requestId = cnHeartbeatReplierAck.getCommonHeader().getRequestId();
				verNo = cnHeartbeatReplierAck.getCommonHeader().getVerNo();
				statusCode = cnHeartbeatReplierAck.getCommonHeader().getResultCode();
				break;
			case 515:

				responseCodeType = ResponseCodeType.NAMESVR;

				ClientMessageData.CNUnRegisterReplierAck cnUnRegisterReplierAck = ClientMessageData.CNUnRegisterReplierAck.parseFrom(body);
				object  = cnUnRegisterReplierAck;
				requestId = cnUnRegisterReplierAck.getCommonHeader().getRequestId();
				verNo = cnUnRegisterReplierAck.getCommonHeader().getVerNo();
				statusCode = cnUnRegisterReplierAck.getCommonHeader().getResultCode();
				break;
			// Both request labels share one parser. This branch reads no result code, so status
			// stays 0 and the remark is looked up for code 0 under BROKER.
			case CB_REQUEST.CB_REQ_REQUESTOR_REQ:
			case CB_REQUEST.CB_REQ_REQUESTOR_JMS_REQ:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRequestorReq cbRequestorReq = ClientMessageData.CBRequestorReq.parseFrom(body);
				object = cbRequestorReq;
				requestId = cbRequestorReq.getCommonHeader().getRequestId();
				verNo = cbRequestorReq.getCommonHeader().getVerNo();
				break;
			// Most CB_RESPONSE cases from here on set BROKER and read request id, result code and
			// version from the common header. The assignment order varies between cases without
			// changing the result.
			case CB_RESPONSE.CB_RSP_REGISTER_PRODUCER:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRegisterProducerAck cbRegisterProducerAck = ClientMessageData.CBRegisterProducerAck.parseFrom(body);

				object = cbRegisterProducerAck;
				requestId = cbRegisterProducerAck.getCommonHeader().getRequestId();
				statusCode = cbRegisterProducerAck.getCommonHeader().getResultCode();
				verNo = cbRegisterProducerAck.getCommonHeader().getVerNo();

				break;
			case CB_RESPONSE.CB_RSP_UNREGISTER_PRODUCER:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBUnRegisterProducerAck  cbUnRegisterProducerAck = ClientMessageData.CBUnRegisterProducerAck.parseFrom(body);
				object = cbUnRegisterProducerAck;
				requestId = cbUnRegisterProducerAck.getCommonHeader().getRequestId();
				statusCode = cbUnRegisterProducerAck.getCommonHeader().getResultCode();
				verNo = cbUnRegisterProducerAck.getCommonHeader().getVerNo();

				break;
			case CB_RESPONSE.CB_RSP_REGISTER_CONSUMER:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRegisterConsumerAck cbRegisterConsumerAck = ClientMessageData.CBRegisterConsumerAck.parseFrom(body);
				object = cbRegisterConsumerAck;
				requestId = cbRegisterConsumerAck.getCommonHeader().getRequestId();
				statusCode = cbRegisterConsumerAck.getCommonHeader().getResultCode();
				verNo = cbRegisterConsumerAck.getCommonHeader().getVerNo();

				break;
			case CB_RESPONSE.CB_RSP_UNREGISTER_CONSUMER:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBUnRegisterConsumerAck cbUnRegisterConsumerAck = ClientMessageData.CBUnRegisterConsumerAck.parseFrom(body);
				object = cbUnRegisterConsumerAck;
				requestId = cbUnRegisterConsumerAck.getCommonHeader().getRequestId();
				statusCode = cbUnRegisterConsumerAck.getCommonHeader().getResultCode();
				verNo = cbUnRegisterConsumerAck.getCommonHeader().getVerNo();

				break;
		// The send acknowledgement carries its result code in the common header, the same way the
		// register and unregister acks above do.
		case CB_RESPONSE.CB_RSP_SEND_MESSAGE_ACK:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.MessageAck MessageAck= ClientMessageData.MessageAck.parseFrom(body);
				object = MessageAck;
				requestId = MessageAck.getCommonHeader().getRequestId();
				statusCode = MessageAck.getCommonHeader().getResultCode();
				verNo = MessageAck.getCommonHeader().getVerNo();

				break;
		// The pull response is parsed as CBBrokerPushMsg, so code consuming this command type
		// receives that class as the message.
		case CB_RESPONSE.CB_RSP_PULL_MESSAGE:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBBrokerPushMsg cbBrokerPushMsg = ClientMessageData.CBBrokerPushMsg.parseFrom(body);
				object = cbBrokerPushMsg;
				requestId = cbBrokerPushMsg.getCommonHeader().getRequestId();
				statusCode = cbBrokerPushMsg.getCommonHeader().getResultCode();
				verNo = cbBrokerPushMsg.getCommonHeader().getVerNo();

				break;
		// No result code is read here either, so this broker heartbeat response yields status 0
		// from this method.
		case CB_RESPONSE.CB_RSP_HEARTBEAT:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.SLClientBrokerHeartbeatResponse cnBeartbeatResponse  =ClientMessageData.SLClientBrokerHeartbeatResponse.parseFrom(body);
				object = cnBeartbeatResponse;
				requestId = cnBeartbeatResponse.getCommonHeader().getRequestId();
				verNo = cnBeartbeatResponse.getCommonHeader().getVerNo();

				break;
		// The batch push ack reads all three header fields, so its header result code is the one
		// that drives the remark lookup.
		case CB_RESPONSE.CB_RSP_BATCH_PUSH_MSG_ACK:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBClientBatchPushMsgAck cbClientBatchPushMsgAck =ClientMessageData.CBClientBatchPushMsgAck.parseFrom(body);
				object = cbClientBatchPushMsgAck;
				requestId = cbClientBatchPushMsgAck.getCommonHeader().getRequestId();
				verNo = cbClientBatchPushMsgAck.getCommonHeader().getVerNo();
				statusCode = cbClientBatchPushMsgAck.getCommonHeader().getResultCode();
				break;
		case CB_RESPONSE.CB_RSP_SEND_FILE:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBSendFileResponse fileResponse = ClientMessageData.CBSendFileResponse.parseFrom(body);
				object  = fileResponse;
				requestId = fileResponse.getCommonHeader().getRequestId();
				verNo = fileResponse.getCommonHeader().getVerNo();
				statusCode = fileResponse.getCommonHeader().getResultCode();
				break;
		case CB_RESPONSE.CB_RSP_CONSUME_FILE:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBConsumeFileResponse  filePullResponse = ClientMessageData.CBConsumeFileResponse.parseFrom(body);
				object = filePullResponse;
				requestId = filePullResponse.getCommonHeader().getRequestId();
				statusCode = filePullResponse.getCommonHeader().getResultCode();
				verNo = filePullResponse.getCommonHeader().getVerNo();

				break;
		case CB_RESPONSE.CB_RSP_DOWNLOAD_FILE:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBDownloadResponse  downloadResponse = ClientMessageData.CBDownloadResponse.parseFrom(body);
				object = downloadResponse;
				requestId = downloadResponse.getCommonHeader().getRequestId();
				statusCode = downloadResponse.getCommonHeader().getResultCode();
				verNo = downloadResponse.getCommonHeader().getVerNo();

				break;
		case CB_RESPONSE.CB_RSP_FILE_MESSAGE_ACK:

				responseCodeType = ResponseCodeType.BROKER;
				
				ClientMessageData.MessageFileAck  fileAck = ClientMessageData.MessageFileAck.parseFrom(body);
				object = fileAck;
				requestId = fileAck.getCommonHeader().getRequestId();
				verNo = fileAck.getCommonHeader().getVerNo();
				statusCode = fileAck .getCommonHeader().getResultCode();
				break;
			// Each pair of plain and JMS labels shares one case, so both command numbers produce
			// the same ack type. The caller can still tell them apart through setCommandType,
			// which keeps the original number.
			case CB_RESPONSE.CB_RSP_REGISTER_REQUESTOR:
			case CB_RESPONSE.CB_RSP_REGISTER_JMS_REQUESTOR:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRegisterRequestorAck cbRegisterRequestorAck = ClientMessageData.CBRegisterRequestorAck.parseFrom(body);
				object = cbRegisterRequestorAck;
				requestId = cbRegisterRequestorAck.getCommonHeader().getRequestId();
				verNo = cbRegisterRequestorAck.getCommonHeader().getVerNo();
				statusCode = cbRegisterRequestorAck.getCommonHeader().getResultCode();
				break;
			case CB_RESPONSE.CB_RSP_UNREGISTER_REQUESTOR:
			case CB_RESPONSE.CB_RSP_UNREGISTER_JMS_REQUESTOR:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBUnRegisterRequestorAck   CBUnRegisterRequestorAck  = ClientMessageData.CBUnRegisterRequestorAck.parseFrom(body);
				object = CBUnRegisterRequestorAck;
				requestId = CBUnRegisterRequestorAck.getCommonHeader().getRequestId();
				verNo = CBUnRegisterRequestorAck.getCommonHeader().getVerNo();
				statusCode = CBUnRegisterRequestorAck.getCommonHeader().getResultCode();
				break;
			case CB_RESPONSE.CB_RSP_REGISTER_REPLIER:
			case CB_RESPONSE.CB_RSP_REGISTER_JMS_REPLIER:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRegisterReplierAck cbRegisterReplierAck = ClientMessageData.CBRegisterReplierAck.parseFrom(body);
				object = cbRegisterReplierAck;
				requestId = cbRegisterReplierAck.getCommonHeader().getRequestId();
				verNo = cbRegisterReplierAck.getCommonHeader().getVerNo();
				statusCode = cbRegisterReplierAck.getCommonHeader().getResultCode();
				break;
			case CB_RESPONSE.CB_RSP_UNREGISTER_REPLIER:
			case CB_RESPONSE.CB_RSP_UNREGISTER_JMS_REPLIER:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBUnRegisterReplierAck cbUnRegisterReplierAck = ClientMessageData.CBUnRegisterReplierAck.parseFrom(body);
				object = cbUnRegisterReplierAck;
				requestId = cbUnRegisterReplierAck.getCommonHeader().getRequestId();
				verNo = cbUnRegisterReplierAck.getCommonHeader().getVerNo();
				statusCode = cbUnRegisterReplierAck.getCommonHeader().getResultCode();
				break;
			// Requestor responses for the plain and JMS labels both parse as CBRequestorResp.
			// Unlike the CB_REQUEST requestor labels handled earlier, these read the header result
			// code.
			case CB_RESPONSE.CB_RSP_REQUESTOR_REQ:
			case CB_RESPONSE.CB_RSP_REQUESTOR_JMS_REQ:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRequestorResp CBRequestorResp = ClientMessageData.CBRequestorResp.parseFrom(body);
				object = CBRequestorResp;
				requestId = CBRequestorResp.getCommonHeader().getRequestId();
				verNo = CBRequestorResp.getCommonHeader().getVerNo();
				statusCode = CBRequestorResp.getCommonHeader().getResultCode();
				break;
			case CB_RESPONSE.CB_RSP_REGISTER_CONNECT_ACK:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBRegisterConnectAck cbRegisterConnectAck = ClientMessageData.CBRegisterConnectAck.parseFrom(body);
				object = cbRegisterConnectAck;
				requestId = cbRegisterConnectAck.getCommonHeader().getRequestId();
				verNo = cbRegisterConnectAck.getCommonHeader().getVerNo();
				statusCode = cbRegisterConnectAck.getCommonHeader().getResultCode();
				break;
			// The message class parsed here is CBUnRegisterConnect; code that casts the command's
			// message for this type must use that class.
			case CB_RESPONSE.CB_RSP_UNREGISTER_CONNECT_ACK:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBUnRegisterConnect CBUnRegisterConnectAck = ClientMessageData.CBUnRegisterConnect.parseFrom(body);
				object = CBUnRegisterConnectAck;
				requestId = CBUnRegisterConnectAck.getCommonHeader().getRequestId();
				verNo = CBUnRegisterConnectAck.getCommonHeader().getVerNo();
				statusCode = CBUnRegisterConnectAck.getCommonHeader().getResultCode();
				break;
			// The topic priority query, offset-by-time and playback download cases below are all
			// BROKER responses whose status is taken from the header.
			case CB_RESPONSE.CB_RSP_TOPIC_QUERY_PRIORITY:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBTopicQueryPriorityResponse cbTopicQueryPriorityResponse = ClientMessageData.CBTopicQueryPriorityResponse.parseFrom(body);
				object = cbTopicQueryPriorityResponse;
				requestId = cbTopicQueryPriorityResponse.getCommonHeader().getRequestId();
				statusCode = cbTopicQueryPriorityResponse.getCommonHeader().getResultCode();
				verNo = cbTopicQueryPriorityResponse.getCommonHeader().getVerNo();

				break;
			case CB_RESPONSE.CB_RSP_GET_OFFSET_BY_TIME:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBGetOffsetByTimeResponse cbGetOffsetByTimeResponse = ClientMessageData.CBGetOffsetByTimeResponse.parseFrom(body);
				object = cbGetOffsetByTimeResponse;
				requestId = cbGetOffsetByTimeResponse.getCommonHeader().getRequestId();
				statusCode = cbGetOffsetByTimeResponse.getCommonHeader().getResultCode();
				verNo = cbGetOffsetByTimeResponse.getCommonHeader().getVerNo();

				break;
			case CB_RESPONSE.CB_RSP_DOWNLOAD_PLAYBACK_FILE:

				responseCodeType = ResponseCodeType.BROKER;

				ClientMessageData.CBDownloadPlaybackFileRsp   cbDownloadPlaybackFileRsp = ClientMessageData.CBDownloadPlaybackFileRsp.parseFrom(body);
				object = cbDownloadPlaybackFileRsp;
				requestId = cbDownloadPlaybackFileRsp.getCommonHeader().getRequestId();
				verNo = cbDownloadPlaybackFileRsp.getCommonHeader().getVerNo();
				statusCode = cbDownloadPlaybackFileRsp.getCommonHeader().getResultCode();

				break;
			// The CN_TOPIC_ZONE_RESPONSE cases switch to NAMESVR and read all three fields from
			// the common header, except the regex query at the end.
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_CREATE_TOPIC:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNCreateTopicResponse cnCreateTopicResponse = ClientMessageData.CNCreateTopicResponse.parseFrom(body);
				object = cnCreateTopicResponse;
				requestId = cnCreateTopicResponse.getCommonHeader().getRequestId();
				statusCode = cnCreateTopicResponse.getCommonHeader().getResultCode();
				verNo = cnCreateTopicResponse.getCommonHeader().getVerNo();

				break;

			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_DELETE_TOPIC:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNDeleteTopicResponse cnDeleteTopicResponse = ClientMessageData.CNDeleteTopicResponse.parseFrom(body);
				object  = cnDeleteTopicResponse;
				requestId = cnDeleteTopicResponse.getCommonHeader().getRequestId();
				statusCode = cnDeleteTopicResponse.getCommonHeader().getResultCode();
				verNo = cnDeleteTopicResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_CREATE_ZONE:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNCreateZoneResponse cnCreateZoneResponse = ClientMessageData.CNCreateZoneResponse.parseFrom(body);
				object = cnCreateZoneResponse;
				requestId = cnCreateZoneResponse.getCommonHeader().getRequestId();
				statusCode = cnCreateZoneResponse.getCommonHeader().getResultCode();
				verNo = cnCreateZoneResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_DELETE_ZONE:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNDeleteZoneResponse cnDeleteZoneResponse = ClientMessageData.CNDeleteZoneResponse.parseFrom(body);
				object = cnDeleteZoneResponse;
				requestId = cnDeleteZoneResponse.getCommonHeader().getRequestId();
				statusCode = cnDeleteZoneResponse.getCommonHeader().getResultCode();
				verNo = cnDeleteZoneResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_TOPIC_QUERY:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNTopicQueryResponse cnTopicQueryResponse = ClientMessageData.CNTopicQueryResponse.parseFrom(body);
				object = cnTopicQueryResponse;
				requestId = cnTopicQueryResponse.getCommonHeader().getRequestId();
				statusCode = cnTopicQueryResponse.getCommonHeader().getResultCode();
				verNo = cnTopicQueryResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_TOPIC_COUNT:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNTopicCountResponse cnTopicCountResponse = ClientMessageData.CNTopicCountResponse.parseFrom(body);
				object = cnTopicCountResponse;
				requestId = cnTopicCountResponse.getCommonHeader().getRequestId();
				statusCode = cnTopicCountResponse.getCommonHeader().getResultCode();
				verNo = cnTopicCountResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_TOPIC_MODIFY:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNTopicModifyResponse cnTopicModifyResponse = ClientMessageData.CNTopicModifyResponse.parseFrom(body);
				object = cnTopicModifyResponse;
				requestId = cnTopicModifyResponse.getCommonHeader().getRequestId();
				statusCode = cnTopicModifyResponse.getCommonHeader().getResultCode();
				verNo = cnTopicModifyResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_ZONE_MONITOR:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNZoneMonitorResponse cnZoneMonitorResponse = ClientMessageData.CNZoneMonitorResponse.parseFrom(body);
				object = cnZoneMonitorResponse;
				requestId = cnZoneMonitorResponse.getCommonHeader().getRequestId();
				statusCode = cnZoneMonitorResponse.getCommonHeader().getResultCode();
				verNo = cnZoneMonitorResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_ZONE_QUERY:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNZoneQueryResponse cnZoneQueryResponse = ClientMessageData.CNZoneQueryResponse.parseFrom(body);
				object = cnZoneQueryResponse;
				requestId = cnZoneQueryResponse.getCommonHeader().getRequestId();
				statusCode = cnZoneQueryResponse.getCommonHeader().getResultCode();
				verNo = cnZoneQueryResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_ZONE_COUNT:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNZoneCountResponse cnZoneCountResponse = ClientMessageData.CNZoneCountResponse.parseFrom(body);
				object = cnZoneCountResponse;
				requestId = cnZoneCountResponse.getCommonHeader().getRequestId();
				statusCode = cnZoneCountResponse.getCommonHeader().getResultCode();
				verNo = cnZoneCountResponse.getCommonHeader().getVerNo();
				break;
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_CONSUMER_LIST:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNConsumerListResponse cnConsumerListResponse = ClientMessageData.CNConsumerListResponse.parseFrom(body);
				object = cnConsumerListResponse;
				requestId = cnConsumerListResponse.getCommonHeader().getRequestId();
				statusCode = cnConsumerListResponse.getCommonHeader().getResultCode();
				verNo = cnConsumerListResponse.getCommonHeader().getVerNo();
				break;

			// Reuses the CNTopicQueryResponse parser of the plain topic query, but the status
			// comes from the message's top-level getStatusCode rather than from the header's
			// result code. The two labels can therefore report different codes for identical
			// bytes.
			case CN_TOPIC_ZONE_RESPONSE.CN_RSP_TOPIC_QUERY_BY_REGEX:

				responseCodeType = ResponseCodeType.NAMESVR;
				ClientMessageData.CNTopicQueryResponse cnTopicQueryRegexResponse = ClientMessageData.CNTopicQueryResponse.parseFrom(body);
				object = cnTopicQueryRegexResponse;
				requestId = cnTopicQueryRegexResponse.getCommonHeader().getRequestId();
				statusCode = cnTopicQueryRegexResponse.getStatusCode();
				verNo = cnTopicQueryRegexResponse.getCommonHeader().getVerNo();

				break;
		// Unknown command types parse nothing: the command still comes back with a null message,
		// opaque 0, status 0 and the BROKER remark for code 0.
		default:
				break;
			}
		} catch (InvalidProtocolBufferException e) {
			log.error( "brotobuf序列化异常：{}",e);
			e.printStackTrace();
		}
		// The request id is stored as the opaque value; it is 0 when no header was read.
		command.setOpaque(requestId);
		command.setMessage(object);
		// The original commandtype is kept, so labels that share a case stay distinguishable on
		// the returned command.
		command.setCommandType(commandtype);
		// Zero here can mean either a header result of 0 or a branch that never read a result
		// code.
		command.setStatusCode(statusCode);
		command.setVerNo(verNo);
		// The remark is derived, not parsed: ResponseCode maps the source tag and the status code
		// to text. A skipped result code and a real header value of 0 therefore give the same
		// remark.
		command.setRemark(ResponseCode.getStateCodeForRemark(responseCodeType,statusCode));
		return command;
		
	}
	
}
