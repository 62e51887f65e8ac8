/*
 * Splits a string into lines on demand, keeping a cursor just past the last break it consumed and
 * returning null once the cursor reaches the end of the text.
 */
package com.melvenia.ftpclientlibrary;

final class LineReader {

	private final String text;
	private int position;
	
	LineReader(final String text) {
		this.text = text;
	}

	/**
	 * CRLF is searched first, then LF, then CR; for "a\n" the calls return "a" then null, with no
	 * empty final line.
	 */
	String nextLine() {
		final int position = this.position;
		if (this.position == text.length()) {
			return null;
		}
		final int endPosition, breakLength;
		this.position = text.indexOf("\r\n", position);
		if (this.position > -1) {
			endPosition = this.position;
			breakLength = 2;
		} else {
			this.position = text.indexOf("\n", position);
			if (this.position > -1) {
				endPosition = this.position;
				breakLength = 1;
			} else {
				this.position = text.indexOf("\r", position);
				if (this.position > -1) {
					endPosition = this.position;
					breakLength = 1;
				} else {
					endPosition = this.position = text.length();
					breakLength = 0;
				}
			}
		}
		final String line = text.substring(position, endPosition);
		this.position += breakLength;
		return line;
	}
}
