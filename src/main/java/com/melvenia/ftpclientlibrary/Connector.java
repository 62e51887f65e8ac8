/*
 * Opens TCP connections either directly or through a SOCKS4, SOCKS5 or HTTP CONNECT proxy, all
 * using the same connect and read timeout. Each proxy method first connects the socket to the
 * proxy with connect, then runs its handshake through the writeBytes and readBytes helpers, and
 * throws IOException on any unexpected reply. If a failure happens after the proxy was reached,
 * the socket is closed before the exception is rethrown, so callers must not reuse it. On success
 * the socket is a tunnel to the remote address, and the caller speaks its own protocol over it.
 */
package com.melvenia.ftpclientlibrary;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for establishing connections.
 */
public final class Connector {
    private Connector() {}

    public static void connect(Socket socket, InetSocketAddress remote) throws IOException {
        // The read timeout is set first, so every later handshake read also fails after
        // NETWORK_TIMEOUT instead of blocking.
        socket.setSoTimeout(Client.NETWORK_TIMEOUT);
        socket.connect(remote, Client.NETWORK_TIMEOUT);
    }

    public static void connectSocks5(Socket sock, InetSocketAddress remote, InetSocketAddress proxy,
                                     String user, String password) throws IOException {
        connect(sock, proxy);
        try {
            // Username and password authentication is offered only when both are non-empty;
            // otherwise only the no-authentication method is offered.
            boolean auth = !user.equals("") && !password.equals("");
            byte[] buf = new byte[1024];
            int bufLen = 0;
            // send SOCKS version, number of authentication methods, and supported authentication method
            buf[bufLen++] = SOCKS5;
            buf[bufLen++] = 1;
            buf[bufLen++] = (byte) (auth ? SOCKS5_AUTH_PASSWORD : SOCKS5_AUTH_NOT_REQUIRED);
            writeBytes(sock, buf, bufLen);
            // read SOCKS version and chosen authentication method
            readBytes(sock, buf, 2);
            // The proxy must answer with version 5 and the same single method that was offered;
            // any other reply fails the handshake.
            if (buf[0] != SOCKS5 || buf[1] != (byte) (auth ? SOCKS5_AUTH_PASSWORD : SOCKS5_AUTH_NOT_REQUIRED))
                throw new IOException();
            if (auth) {
                // send SOCKS version, username, and password
                bufLen = 0;
                buf[bufLen++] = SOCKS5_AUTH_VERSION;
                // Each length is a single byte taken from getBytes with the default charset, so it
                // matches the bytes copied right after it.
                buf[bufLen++] = (byte) user.getBytes().length;
                bufLen += copyToBuffer(buf, bufLen, user);
                buf[bufLen++] = (byte) password.getBytes().length;
                bufLen += copyToBuffer(buf, bufLen, password);
                writeBytes(sock, buf, bufLen);
                // read SOCKS version and authentication status
                readBytes(sock, buf, 2);
                // Any status byte other than zero means the credentials were rejected.
                if (buf[0] != SOCKS5_AUTH_VERSION || buf[1] != 0)
                    throw new IOException();
            }
            // send connection request details
            bufLen = 0;
            buf[bufLen++] = SOCKS5;
            buf[bufLen++] = 1; // establish a TCP/IP stream connection
            buf[bufLen++] = 0; // reserved byte
            // configure address
            byte[] addressBytes = remote.getAddress().getAddress();
            if (addressBytes.length == 4)
                buf[bufLen++] = ADDRESS_IPV4;
            else
                buf[bufLen++] = ADDRESS_IPV6;
            bufLen += copyToBuffer(buf, bufLen, addressBytes);
            // configure port (in big-endian)
            buf[bufLen++] = (byte) ((remote.getPort() & 0xFF00) >> 8); // Hi byte in big-endian
            buf[bufLen++] = (byte) (remote.getPort() & 0xFF); // Lo byte in big-endian
            writeBytes(sock, buf, bufLen);
            // read proxy response
            readBytes(sock, buf, 6 + addressBytes.length);
            if (buf[0] != SOCKS5 || buf[1] != SOCKS5_REQUEST_GRANTED)
                throw new IOException();
            // connection established
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }

    public static void connectSocks4(Socket sock, InetSocketAddress remote, InetSocketAddress proxy, String user)
            throws IOException {
        byte[] addressBytes = remote.getAddress().getAddress();
        // SOCKS4 carries only IPv4 addresses, so an IPv6 remote fails before the proxy is
        // contacted.
        if (addressBytes.length != 4)
            throw new IOException();
        connect(sock, proxy);
        try {
            byte[] buf = new byte[1024];
            int bufLen = 0;
            // send SOCKS version, control code, and port (in big-endian)
            buf[bufLen++] = SOCKS4;
            buf[bufLen++] = 1; // establish a TCP/IP stream connection
            buf[bufLen++] = (byte) ((remote.getPort() & 0xFF00) >> 8); // Hi byte in big-endian
            buf[bufLen++] = (byte) (remote.getPort() & 0xFF); // Lo byte in big-endian
            // send destination address and user ID
            bufLen += copyToBuffer(buf, bufLen, addressBytes);
            bufLen += copyToBuffer(buf, bufLen, user);
            buf[bufLen++] = 0; // user ID string terminator
            writeBytes(sock, buf, bufLen);
            // read proxy response
            readBytes(sock, buf, 8);
            if (buf[0] != 0x00 || buf[1] != (byte) SOCKS4_REQUEST_GRANTED)
                throw new IOException();
            // connection established
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }

    public static void connectHttpConnect(Socket sock, InetSocketAddress remote, InetSocketAddress proxy,
                                          String user, String password) throws IOException {
        connect(sock, proxy);
        // The CONNECT target is the numeric address, with IPv6 wrapped in brackets, for example
        // [::1]:21.
        String address = remote.getAddress().getHostAddress();
        if (remote.getAddress() instanceof Inet6Address)
            address = "[" + address + "]";
        int port = remote.getPort();
        try {
            // The request ends with an empty line, and an Authorization header with Basic
            // credentials is added only when both user and password are non-empty.
            String req = "CONNECT " + address + ":" + port + " HTTP/1.1\r\n"
                    + "Host: " + proxy.getHostName() + "\r\n"
                    + "User-Agent: " + App.instance().getUserAgentString() + "\r\n"
                    + (!user.equals("") && !password.equals("")
                    ? "Authorization: Basic " + httpAuthorization(user, password) + "\r\n" : "")
                    + "\r\n";
            writeString(sock, req);
            byte[] buf = new byte[16 * 1024];
            int bufPos = 0;
            InputStream istream = sock.getInputStream();
            while (true) {
                // Reads one byte at a time, so nothing past the blank line that ends the response
                // headers is taken from the stream; those bytes belong to the tunneled connection.
                if (istream.read(buf, bufPos, (int) 1) != (int) 1)
                    throw new IOException(); // error reading from stream
                // bufPos is the index of the byte just read, so the check looks at that byte and
                // the three before it.
                if (bufPos >= 3
                        && buf[bufPos - 3] == (byte) 0x0D // CR
                        && buf[bufPos - 2] == (byte) 0x0A // LF
                        && buf[bufPos - 1] == (byte) 0x0D // CR
                        && buf[bufPos] == (byte) 0x0A) { // LF
                    // end of HTTP response detected
                    break;
                } else {
                    // emptyline not read yet
                    bufPos++;
                    // Gives up after 16 KiB of header bytes without a blank line.
                    if (bufPos >= buf.length)
                        throw new IOException(); // no headers were found and buffer overflowed
                }
            }
            // The text leaves out the final LF but keeps the last CR, which the status search
            // ignores.
            String response = new String(buf, 0, bufPos);
            // The first run of three digits is taken as the status; in "HTTP/1.1 200 Connection
            // established" the version has no three digits in a row, so 200 is found.
            Matcher m = HTTP_CONNECT_STATUS.matcher(response);
            if (!m.find())
                throw new IOException();          // no request status found in response
            int status = Integer.valueOf(m.group(1));
            // Only 2xx counts as success; a 407 reply, for example, fails the connection.
            if (status < 200 || status > 299)
                throw new IOException();          // error from HTTP proxy
            // connection established
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }

    /**
     * Copies all of bytes starting at offset bufLen and returns how many were added, so callers
     * advance bufLen by the result.
     */
    private static int copyToBuffer(byte[] buf, int bufLen, byte[] bytes) {
        System.arraycopy(bytes, 0, buf, bufLen, bytes.length);
        return bytes.length;
    }

    private static int copyToBuffer(byte[] buf, int bufLen, String string) {
        // Encodes with the platform default charset.
        return copyToBuffer(buf, bufLen, string.getBytes());
    }

    /**
     * Builds the Basic credential as Base64 of user:password; user a with password b encodes the
     * text a:b.
     */
    private static String httpAuthorization(String user, String password) {
        String data = user + ":" + password;
        // Encoded without line breaks, so the header value stays on one line.
        final int NO_FAIL = Base64.NO_WRAP;
        return Base64.encodeToString(data.getBytes(), NO_FAIL);
    }

    private static int readBytes(Socket sock, byte[] buf, int len) throws IOException {
        // Reads exactly len bytes.
        return readBytes(sock, buf, len, len);
    }

    /**
     * Keeps reading until at least lenMin bytes have arrived, asking for no more than lenMax in
     * total and never past the end of the buffer. End of stream before that raises IOException;
     * otherwise the total count is returned.
     */
    private static int readBytes(Socket sock, byte[] buf, int lenMin, int lenMax) throws IOException {
        int n, len = 0;
        do {
            n = sock.getInputStream().read(buf, len, Math.min(lenMax - len, buf.length - len));
            if (n == -1)
                break;
            len += n;
        } while (len < lenMin);
        if (n == -1)
            throw new IOException();
        return len;
    }

    private static void writeBytes(Socket sock, byte[] buf, int len) throws IOException {
        sock.getOutputStream().write(buf, 0, len);
    }

    private static void writeString(Socket sock, String text) throws IOException {
        byte[] bytes = text.getBytes();
        writeBytes(sock, bytes, bytes.length);
    }

    private static final byte SOCKS4 = 0x04;
    private static final byte SOCKS5 = 0x05;
    private static final byte SOCKS5_AUTH_NOT_REQUIRED = 0x00;
    private static final byte SOCKS5_AUTH_PASSWORD = 0x02;
    private static final byte SOCKS5_AUTH_VERSION = 0x01;

    private static final byte SOCKS5_REQUEST_GRANTED = 0x00;
    /**
     * Kept as an int and cast to byte where it is compared; 90 fits in a signed byte, so the cast
     * leaves it unchanged.
     */
    private static final int SOCKS4_REQUEST_GRANTED = 90;

    private static final byte ADDRESS_IPV4 = 0x01;
    private static final byte ADDRESS_IPV6 = 0x04;

    /**
     * Matches any three consecutive digits; connectHttpConnect takes the first match as the status
     * code.
     */
    private static final Pattern HTTP_CONNECT_STATUS = Pattern.compile("(\\d{3})");
}
