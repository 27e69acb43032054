/*
 * Configures a logback LoggerContext in code rather than from a file. It registers a DefineDir
 * under "loggingDir" and silences logback's own status output. It then builds one pattern layout
 * shared by a console appender and a rolling file appender, and attaches both to the root logger
 * at INFO. main finds the Configurator providers through ServiceLoader and runs each one on a new
 * context.
 */
package com.daldario.client.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.status.NopStatusListener;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.OptionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Iterator;
import java.util.ServiceLoader;


public class BasicConfigurator extends ContextAwareBase implements Configurator
{
    private static Logger log =  LoggerFactory.getLogger(BasicConfigurator.class);

    @Override
    public void configure(LoggerContext lc)
    {
        System.out.println("【读取logback配置类】读取开始.");
        addInfo("Setting up manual configuration.");
        // Creating DefineDir here runs its static block, which sets the loggingDir system
        // property. That must happen before the file name pattern below is resolved, or
        // ${loggingDir} would have no value.
        lc.putObject("loggingDir",new DefineDir());
        // With a status listener registered, logback does not print its own internal status
        // messages to the console.
        lc.getStatusManager().add(new NopStatusListener());

        // The layout is started once and then shared, so console and file lines have the same
        // format.
        PatternLayout layout = new PatternLayout();
        layout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{50} - %msg%n");
        layout.setContext(lc);
        layout.start();


        // The console appender needs an encoder, so the layout is wrapped in one; without an
        // encoder it cannot start.
        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender();
        ca.setContext(lc);
        ca.setName("console");
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(lc);
        encoder.setLayout(layout);
        ca.setEncoder(encoder);
        ca.start();

        RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setContext(lc);
        fileAppender.setName("rollingFile");
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // Keeps seven days of rolled periods; older files are removed as new periods begin.
        rollingPolicy.setMaxHistory(7);
        // %d gives a daily roll; %i numbers the pieces within one day, so a 25MB day gives files
        // -0, -1 and -2. Set in code, ${loggingDir} is not replaced by logback: it is taken here
        // from the system property DefineDir sets.
        rollingPolicy.setFileNamePattern(OptionHelper.substVars("${loggingDir}/jms-client.log.%d{yyyy-MM-dd}-%i.log", lc));
        SizeAndTimeBasedFNATP triggerPolicy = new SizeAndTimeBasedFNATP();
        triggerPolicy.setMaxFileSize(FileSize.valueOf("10MB"));
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggerPolicy);
        fileAppender.setRollingPolicy(rollingPolicy);
        // The appender starts only with a started policy.
        rollingPolicy.setContext(lc);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();
        // The file appender gets the same started layout as the console.
        fileAppender.setLayout(layout);
        fileAppender.start();
        ch.qos.logback.classic.Logger rootLogger = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        // INFO drops DEBUG and TRACE events everywhere below the root, unless a logger sets its
        // own level.
        rootLogger.setLevel(Level.INFO);
        rootLogger.addAppender(ca);
        rootLogger.addAppender(fileAppender);
        System.out.println("【读取logback配置类】读取完毕.");
    }




    public static void main(String[] args)
    {
        // Lists the Configurator providers with ServiceLoader and runs each one on
        // a new, separate context.
        ServiceLoader<Configurator> load = ServiceLoader.load(Configurator.class);
        Iterator<Configurator> providers = load.iterator();
        while (providers.hasNext())
        {
            Configurator ser = providers.next();
            System.out.println(ser);
            // Each provider gets its own new LoggerContext, so this run does not change the
            // context SLF4J already uses.
            ser.configure(new LoggerContext());
        }

        // This goes through the SLF4J default context, not the contexts configured above.
        log.info("--------------------------------");

        Iterator<Configurator> iterator = load.iterator();
        while (iterator.hasNext())
        {
            Configurator configurator = iterator.next();
        }


    }
}
