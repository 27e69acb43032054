/*
 * Checks that exactly one logback Configurator is registered for ServiceLoader and that it is
 * BasicConfigurator. Once applied to a fresh LoggerContext, it must write INFO lines, but not
 * DEBUG ones, to a jms-client.log.*.log file in the directory named by JMSCLILOGDIR.
 */
package com.daldario.client.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.Configurator;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Configurator logback finds through its service file. Tests run with logback-test.xml, which
 * logback prefers, so this one is run on a context of its own. The pom sets JMSCLILOGDIR.
 */
class BasicConfiguratorTest {

    @Test
    void registeredConfiguratorWritesInfoToTheFileInTheLogDirectory() throws Exception {
        Iterator<Configurator> configurators = ServiceLoader.load(Configurator.class).iterator();
        Configurator configurator = configurators.next();
        assertInstanceOf(BasicConfigurator.class, configurator);
        assertFalse(configurators.hasNext());

        LoggerContext context = new LoggerContext();
        configurator.configure(context);
        // The nanoTime suffix makes the marker unique to this run, so text that earlier runs left
        // in the log directory cannot satisfy the search.
        String marker = "written-" + System.nanoTime();
        context.getLogger("com.daldario.client.test").debug("hidden-" + marker);
        context.getLogger("com.daldario.client.test").info(marker);
        // Stopping the context stops its appenders, so the file is written before it is read back.
        context.stop();

        String dir = System.getenv("JMSCLILOGDIR");
        assertNotNull(dir);
        // listFiles returns null when the directory is missing, hence the null check. All matching
        // files are joined, so it does not matter which one got the lines.
        File[] files = new File(dir).listFiles((d, name) -> name.startsWith("jms-client.log.") && name.endsWith(".log"));
        assertNotNull(files);
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // Expects two spaces after INFO, then the logger name and " - " before the marker.
        assertTrue(text.indexOf("INFO  com.daldario.client.test - " + marker) >= 0, text.toString());
        assertFalse(text.indexOf("hidden-" + marker) >= 0, text.toString());
    }
}
