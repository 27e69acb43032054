/*
 * Wraps one Netty GlobalTrafficShapingHandler that caps read and write throughput across the
 * channels it is added to. Limits are given in kilobytes per second and multiplied by 1024 into
 * bytes. The handler runs on its own single-thread scheduler; shutdown stops that scheduler and
 * releases the handler.
 */
package com.daldario.client.remoting.netty;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 *流量控制
 *
 */
public class QosHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(QosHelper.class);

    private ScheduledExecutorService executorService=Executors.newScheduledThreadPool(1);

    private GlobalTrafficShapingHandler qosHandler;

    public QosHelper(int speedLimit){
        qosHandler=new GlobalTrafficShapingHandler(executorService,speedLimit*1024,speedLimit*1024);
    }
    public GlobalTrafficShapingHandler getQosHandler(){
        return qosHandler;
    }

    /**
     * Changes the write limit at runtime; for example, 50 becomes 51200 bytes per second.
     */
    public void judgeWriteSpeed(long speed){
        LOGGER.info("Qos:judgeWriteSpeed start:speed limit:{} kb/s.",speed);
        qosHandler.setWriteLimit(speed*1024);
    }

    public void judgeReadSpeed(long speed){
        LOGGER.info("Qos:judgeReadSpeed start:speed limit:{} kb/s.",speed);
        qosHandler.setReadLimit(speed*1024);
    }

    public void shutdown(){
        if(executorService!=null) {
            executorService.shutdown();
        }
        if(qosHandler!=null) {
            qosHandler.release();
        }
    }
}
