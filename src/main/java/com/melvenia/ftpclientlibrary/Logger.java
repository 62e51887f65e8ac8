/*
 * Contract for receivers of log output: each LogEntry arrives through log.
 */
package com.melvenia.ftpclientlibrary;

public interface Logger {

    void log(LogEntry entry);
}
