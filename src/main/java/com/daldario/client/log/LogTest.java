/*
 * Static initializers run in textual order, so loggingDir is set to user.home/logs before the
 * logger field is created.
 */
package com.daldario.client.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTest {
    private static String loggingDir = System.getProperty("user.home")+"/logs";
    static {
        System.setProperty("loggingDir", loggingDir);
    }

    private static Logger log =  LoggerFactory.getLogger(LogTest.class);

    public static void main(String[] args) {
    }
}
