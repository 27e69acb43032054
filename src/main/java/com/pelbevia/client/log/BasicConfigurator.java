package com.pelbevia.client.log;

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


/**
 * The BasicConfigurator provides basic logging configuration setup.
 * In addition, it registers a {@link NopStatusListener} with the context's status manager.
 *
 */
public class BasicConfigurator extends ContextAwareBase implements Configurator {

    /**
     * Static logger used by main to print a separator between the two provider scans.
     */
    private static Logger log = LoggerFactory.getLogger(BasicConfigurator.class);

    /**
     * Builds a console appender and a size-and-time rolling file appender, both sharing one
     * pattern layout, and attaches them to the root logger at INFO.
     */
    @Override
    public void configure(LoggerContext lc) {
        System.out.println("\u3010\u8bfb\u53d6logback\u914d\u7f6e\u7c7b\u3011\u8bfb\u53d6\u5f00\u59cb.");
        addInfo("Setting up manual configuration.");

        // add directory for the Logback configuration file
        lc.putObject("loggingDir", new DefineDir());

        // register NopStatusListener to avoid printing anything (including errors) while configuration
        lc.getStatusManager().add(new NopStatusListener());

        // One layout instance is started once and reused by both appenders, so changing the
        // pattern changes console and file output together.
        PatternLayout layout = new PatternLayout();
        layout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{50} " +
                "- %msg%n");
        layout.setContext(lc);
        layout.start();

        //Create a ConsoleAppender to print to the console
        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<>();
        ca.setContext(lc);
        ca.setName("console");
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(lc);
        encoder.setLayout(layout);
        ca.setEncoder(encoder);
        ca.start();

        //Create a RollingFileAppender to generate rolling logs
        RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setContext(lc);
        fileAppender.setName("rollingFile");

        // Files roll daily and also when one reaches 10MB; the %i index separates several files of
        // the same day, and only 7 days of history are kept.
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        rollingPolicy.setContext(lc);
        rollingPolicy.setParent(fileAppender);
        // the max days for which backup files are kept
        rollingPolicy.setMaxHistory(7);
        // Set in code, ${loggingDir} is not replaced by logback: it is taken here from the
        // loggingDir system property.
        rollingPolicy.setFileNamePattern(OptionHelper.substVars("${loggingDir}/tlq-client.log.%d{yyyy-MM-dd}-%i.log", lc));

        SizeAndTimeBasedFNATP triggerPolicy = new SizeAndTimeBasedFNATP();
        triggerPolicy.setMaxFileSize(FileSize.valueOf("10MB"));

        // The triggering policy must be set on the rolling policy before the appender starts, or
        // the size limit is not applied.
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggerPolicy);
        fileAppender.setRollingPolicy(rollingPolicy);
        rollingPolicy.start();
        fileAppender.setLayout(layout);
        // The file appender is given the layout directly rather than an encoder, unlike the
        // console appender.
        fileAppender.start();

        //Get the root logger and attach the appenders
        ch.qos.logback.classic.Logger rootLogger = lc.getLogger("ROOT");
        rootLogger.setLevel(Level.INFO);
        rootLogger.addAppender(ca);
        rootLogger.addAppender(fileAppender);
        System.out.println("\u3010\u8bfb\u53d6logback\u914d\u7f6e\u7c7b\u3011\u8bfb\u53d6\u5b8c\u6bd5.");
    }


    /**
     * Lists Configurator providers found through both service lookup mechanisms; each provider
     * found the first way is run against a fresh, unused LoggerContext.
     */
    public static void main(String[] args) {

        ServiceLoader<Configurator> load = ServiceLoader.load(Configurator.class);
        Iterator<Configurator> providers = load.iterator();

        while (providers.hasNext()) {
            Configurator ser = providers.next();
            System.out.println(ser);
            ser.configure(new LoggerContext());
        }

        log.info("--------------------------------");

        // The second iterator only walks the providers and does not configure anything.
        Iterator<Configurator> iterator = load.iterator();
        while (iterator.hasNext()){
            Configurator configurator = iterator.next();

        }
    }
}
