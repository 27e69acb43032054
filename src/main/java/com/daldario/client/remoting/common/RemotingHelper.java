package com.daldario.client.remoting.common;

/**
 * Short texts about remoting errors for the logs.
 */
public class RemotingHelper {

    /**
     * The exception and the place it was thrown, on one line.
     */
    public static String exceptionSimpleDesc(final Throwable e) {
        StringBuilder sb = new StringBuilder();
        // A null throwable gives an empty string.
        if (e != null) {
            sb.append(e);
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                // Only the top frame, where the exception was thrown, to keep the text on one
                // line.
                StackTraceElement element = stackTrace[0];
                sb.append(", ").append(element.toString());
            }
        }
        return sb.toString();
    }
}
