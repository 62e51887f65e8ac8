/*
 * ClientException carrying a numeric code, its format arguments and a recoverable flag instead of
 * a message; the no-argument form leaves the code at 0, the flag false and the arguments null.
 */
package com.melvenia.ftpclientlibrary;

final class CodedException extends ClientException {

	private boolean recoverable;
	private int code;
	private Object[] args;

	CodedException() {
	}

	CodedException(boolean recoverable, int code, Object... args) {
		this.recoverable = recoverable;
		this.code = code;
		this.args = args;
	}

	boolean isRecoverable() {
		return recoverable;
	}

	int getCode() {
		return code;
	}

	Object[] getArgs() {
		return args;
	}

}
