/*
 * Points the loggingDir system property at a logs folder under the user's home, then adjusts and
 * resets the logback context and logs a caught exception with its stack trace.
 */
package com.pelbevia.client.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log usage example.
 *
 */
public class LogTest {

    private static Logger log;
    private static String loggingDir = System.getProperty("user.home") + "/logs";

    static {
        System.setProperty("loggingDir", loggingDir);
        log = LoggerFactory.getLogger(LogTest.class);
    }

    public static void main(String[] args) {

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.getLogger("com.pelbevia.client").setLevel(Level.ERROR);
        loggerContext.reset();

        try {
            throw new InterruptedException("\u629b\u51fa\u5f02\u5e38....");
        }catch (Exception e){
            log.info("registerConsumerWithLock exception ",e);
        }
    }
}
