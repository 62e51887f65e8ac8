/*
 * Holds one server reply; getCategory keeps the first digit by integer division, so 226 gives 2.
 */
package com.melvenia.ftpclientlibrary;

final class FtpReply {
	private final int code;
	private final String text;

	FtpReply(int code, String text) {
		this.code=code;
		this.text=text;
	}

	int getCategory() {
		return code/100;
	}

	public String getText() {
		return text;
	}
}
