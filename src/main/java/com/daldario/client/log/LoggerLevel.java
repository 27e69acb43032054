package com.daldario.client.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import org.slf4j.LoggerFactory;

public class LoggerLevel
{
    /**
     * Sets the com.daldario.client loggers to DEBUG at runtime; the cast only works when logback is the
     * SLF4J binding.
     */
    public static void setLevel()
    {
        LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
        context.getLogger("com.daldario.client").setLevel(Level.DEBUG);
        context.start();
    }

    public static void main(String[] args)
    {
        LoggerLevel.setLevel();
    }
}
