/*
 * Part of the stand-in server (see StandInServer): the broker's side of batch sends (1011). Each
 * message of the batch is stored under its topic or queue as a single send would be, so consumers
 * pull them one by one; the answer (1510) carries the batch id, and a one-way batch gets none.
 */
package standin;

import com.daldario.client.remoting.enums.CB_RESPONSE;
import com.daldario.client.remoting.protocol.ClientMessageData;


class BatchService {
    private final StandInServer server;

    BatchService(StandInServer server) {
        this.server = server;
    }

    Frame send(Frame request, ClientMessageData.CBClientBatchPushMsg batch) {
        ClientMessageData.CBClientBatchPushMsgAck.Builder ack = ClientMessageData.CBClientBatchPushMsgAck.newBuilder();
        ClientMessageData.CBRegisterProducer producer = server.producers.get(batch.getProducerID());
        if (producer == null) {
            return StandInServer.reply(request, batch.getCommonHeader(), ack, StandInServer.PRODUCER_NOT_REGISTER, CB_RESPONSE.CB_RSP_BATCH_PUSH_MSG_ACK);
        }
        for (ClientMessageData.MessageBuffer message : batch.getMessagesList()) {
            ClientMessageData.MessageHeader header = message.getMsgHeader();
            server.append(StandInServer.storeName(producer.getPairFlag(), header.getDomain(), header.getTopicName()), message.toBuilder());
        }
        if (batch.getMessagesCount() > 0 && batch.getMessages(0).getMsgHeader().getReplyModel() == ClientMessageData.ReplyModel.MSG_ONEWAY) {
            return null;
        }
        return StandInServer.reply(request, batch.getCommonHeader(), ack.setBatchID(batch.getBatchID()), 0, CB_RESPONSE.CB_RSP_BATCH_PUSH_MSG_ACK);
    }
}
