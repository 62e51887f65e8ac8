/*
 * Writes log entries to a timestamped text file under the log directory, with every access
 * serialized on LOCK. open and close are idempotent, and log returns false while no file is open.
 */
package com.melvenia.ftpclientlibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class LogFileManager {

	private final Object LOCK = new Object();
	private OutputStream logFile;

	public boolean log(String text, LogEntry entry) {
		synchronized (LOCK) {
			if (logFile != null) {
				try {
					// Each record is the optional text prefix, then the trimmed message with CRLF
					// turned into LF, then a newline, and it is flushed at once.
					if (text != null)
						logFile.write(text.getBytes());
					if (entry.getMessage() != null)
						logFile.write(entry.getMessage().trim().replaceAll("\r\n", "\n").getBytes());
					logFile.write("\n".getBytes());
					logFile.flush();
				} catch (IOException e) {
					return false;
				}
				return true;
			} else
				return false;
		}
	}

	public boolean close() {
		synchronized (LOCK) {
			if (logFile != null) {
				try {
					logFile.close();
				} catch (IOException e) {
					return false;
				}
				// Cleared only after a successful close; if close throws, the stream is kept and
				// false is returned.
				logFile = null;
			}
			return true;
		}
	}

	public boolean open() {
		synchronized (LOCK) {
			if (logFile == null) {
				String dirPath = Utils.getLogDirPath();
				new File(dirPath).mkdirs();
				try {
					// Each open that finds no stream creates a new file; the result of mkdirs is
					// ignored, and a failure to create the file returns false.
					logFile = new BufferedOutputStream(new FileOutputStream(Utils.concatPaths(dirPath, "log-" + Utils.getTimestampFilename() + ".txt"), false));
				} catch (FileNotFoundException e) {
					return false;
				}
			}
			return true;
		}
	}
}
