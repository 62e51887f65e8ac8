/*
 * Receives log entries one call per entry; LogFragment implements it.
 */
package com.melvenia.ftpclientlibrary;

interface LogListener {

	void onLogEntry(LogEntry entry);
}
