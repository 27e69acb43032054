/*
 * The producer is started, sends and is shut down before the consumer is created, so the consumer
 * only pulls what is already on queue q1 of dom1.
 */
package example;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.consumer.pair.JMSPairPullConsumer;
import com.daldario.client.message.Message;
import com.daldario.client.message.MessageExt;
import com.daldario.client.producer.pair.JMSPairProducer;

/**
 * The README's example: a producer sends two messages to a queue, a consumer pulls them and prints
 * them. The argument is the name server's address, e.g. tcp://127.0.0.1:9876.
 */
public class QuickStart {
    public static void main(String[] args) throws Exception {
        JMSPairProducer producer = new JMSPairProducer("exampleProducers");
        // args[0] must be given; without it, this line throws.
        producer.setNamesrvAddr(args[0]);
        producer.setDomain("dom1");
        producer.start();
        producer.send(new Message("q1", "first".getBytes()));
        producer.send(new Message("q1", "second".getBytes()));
        producer.shutdown();

        JMSPairPullConsumer consumer = new JMSPairPullConsumer("exampleConsumers");
        consumer.setNamesrvAddr(args[0]);
        consumer.setDomain("dom1");
        consumer.subscribe("q1");
        consumer.start();
        // Two pulls, not a loop until both messages arrive. A pull that is not FOUND prints
        // nothing, and one pull may return both messages, so the number of lines printed can vary.
        for (int i = 0; i < 2; i++) {
            PullResult result = consumer.pullMessage();
            if (result.getPullStatus() == PullStatus.FOUND) {
                for (MessageExt message : result.getMsgFoundList()) {
                    System.out.println(message.getMsgId() + ": " + new String(message.getBody()));
                }
            }
        }
        consumer.shutdown();
    }
}
