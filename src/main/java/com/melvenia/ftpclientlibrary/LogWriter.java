/*
 * Appends log entries to a timestamped text file under the log directory; open, writeEntry and
 * close share one lock, and each reports failure by returning false instead of throwing.
 */
package com.melvenia.ftpclientlibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class LogWriter {

	/**
	 * We use this lock object for synchronizing with other threads when opening,
	 * writing and closing the file.
	 */
	private final Object lock = new Object();
	
	private OutputStream stream;
	
	public boolean close() {
		synchronized (lock) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					return false;
				}
				stream = null;
			}
			return true;
		}
	}
	
	public boolean writeEntry(final String head, final LogEntry entry) {
		synchronized (lock) {
			// Writing before open or after close returns false without any file output.
			if (stream == null) {
				return false;
			}
			try {
				if (head != null) {
					stream.write(head.getBytes());
				}
				if (entry.getMessage() != null) {
					// Trimmed, with CRLF turned into LF, and flushed after the newline so the file
					// is current after every entry.
					stream.write(entry.getMessage().trim().replaceAll("\r\n", "\n").getBytes());
				}
				stream.write("\n".getBytes());
				stream.flush();
			} catch (IOException e) {
				return false;
			}
			return true;
		}
	}
	
	public boolean open() {
		synchronized (lock) {
			// Opening while already open keeps the current file and returns true.
			if (stream == null) {
				final String base = FileUtils.getLogDirectory();
				new File(base).mkdirs();

				final String name = "log" + "-" + FileUtils.getTimestampForFile() + ".txt";
				final String file = FileUtils.joinPath(base, name);
				
				try {
					stream = new BufferedOutputStream(new FileOutputStream(file, false));
				} catch (FileNotFoundException e) {
					return false;
				}
			}
			return true;
		}
	}
}
