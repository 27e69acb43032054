/*
 * Chooses the log directory: the JMSCLILOGDIR environment variable if it is non-empty, otherwise
 * user.home plus "/logs".
 */
package com.daldario.client.log;

import com.daldario.client.utils.Validators;
import ch.qos.logback.core.PropertyDefinerBase;

public class DefineDir extends PropertyDefinerBase
{
    //获取当前用户 Home目录
    private static String defineLoggingDir = System.getProperty("user.home")+"/logs";

    private static String loggingDir = System.getenv("JMSCLILOGDIR");

    /**
     * Runs once when the class loads and publishes the same choice as the loggingDir system
     * property.
     */
    static
    {
        if (Validators.isEmpty(loggingDir))
        {
            System.setProperty("loggingDir", defineLoggingDir);
        } else {
            System.setProperty("loggingDir", loggingDir);
        }
    }

    @Override
    public String getPropertyValue()
    {
        return Validators.isEmpty(loggingDir) ? defineLoggingDir : loggingDir;
    }
}
