/*
 * Declaration order fixes the ordinals LogLevel reads: 0 is DEBUG and 4 is ALL.
 */
package com.daldario.client.log;

public enum LogbackLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    ALL;
}
