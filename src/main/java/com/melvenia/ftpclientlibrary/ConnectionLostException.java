/*
 * Final exception type that RemoteClient's newException, reportError and failWithError hand back
 * for callers to throw.
 */
package com.melvenia.ftpclientlibrary;

public final class ConnectionLostException extends ClientException {
}
