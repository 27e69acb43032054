/*
 * Turns the JMSCLILOGLEVEL environment variable into a logback level name, falling back to ERROR
 * when it is unset or empty.
 */
package com.daldario.client.log;

import com.daldario.client.utils.Validators;
import ch.qos.logback.core.PropertyDefinerBase;

public class LogLevel extends PropertyDefinerBase {
    public static final String LOG_LEVEL = "JMSCLILOGLEVEL";

    public static String DEFAULT_LOG_LEVEL = LogbackLevel.ERROR.name();
    @Override
    public String getPropertyValue() {
        if (Validators.isEmpty(System.getenv(LOG_LEVEL))) {
            //默认ERROR级别
            return DEFAULT_LOG_LEVEL;
        } else {
            // The value is a LogbackLevel ordinal: "2" gives WARN. A value that is not a number
            // makes parseInt throw NumberFormatException.
            return getLogLevel(Integer.parseInt(System.getenv(LOG_LEVEL)));
        }
    }

    public String getLogLevel(int level) {
        String log =  DEFAULT_LOG_LEVEL;
        // Any number with no matching ordinal, such as 9 or -1, keeps ERROR.
        for (LogbackLevel backLevel : LogbackLevel.values()) {
            if (level ==( backLevel.ordinal())) {
                log = backLevel.name();
            }
        }
        return log;
    }
}
