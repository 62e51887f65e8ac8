/*
 * Lists the proxy kinds a connection may go through, including none.
 */
package com.melvenia.ftpclientlibrary;

public enum ProxyType {
    NONE, SOCKS4, SOCKS5, HTTP_CONNECT
}
