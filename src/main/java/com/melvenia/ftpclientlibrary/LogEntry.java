/*
 * Immutable log record pairing a Type with an optional message, parcelled as the type's ordinal
 * followed by the message so lists of entries survive in a Bundle.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a log entry.
 *
 */
public final class LogEntry implements Parcelable {

	public static final Creator<LogEntry> CREATOR = new Creator<LogEntry>() {
		@Override
		public LogEntry createFromParcel(final Parcel parcel) {
			// Reads fields in the order writeToParcel writes them, mapping the ordinal back
			// through values().
			return new LogEntry(LogEntry.Type.values()[parcel.readInt()], parcel.readString());
		}

		@Override
		public LogEntry[] newArray(final int size) {
			return new LogEntry[size];
		}
	};

	/**
	 * Marker with a null message; LogFragment shows NEW_SESSION entries as a divider rather than
	 * as text.
	 */
	static final LogEntry NEW_SESSION_ENTRY = new LogEntry(Type.NEW_SESSION, null);
	
	public static enum Type {
		NEW_SESSION,
		GENERAL,
		COMMAND,
		REPLY,
		DEBUG,
		DEBUG_RAW
	}

	private final String message;
	private final Type type;
	
	public LogEntry(final Type type, final String message) {
		this.type = type;
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}

	public Type getType() {
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(message);
	}
}
