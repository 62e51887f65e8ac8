/*
 * Checked exception whose message is either empty or read from a string resource, optionally
 * formatted with arguments.
 */
package com.melvenia.ftpclientlibrary;

public class ClientException extends Exception {

	public ClientException() {
		super();
	}

	public ClientException(int resId) {
		super(FileUtils.getResString(resId));
	}

	public ClientException(int resId, Object... args) {
		super(FileUtils.getString2(resId, args));
	}

}
