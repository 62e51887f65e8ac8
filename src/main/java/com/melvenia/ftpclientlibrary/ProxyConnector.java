/*
 * Connects a socket to a target address, either directly or through a SOCKS4, SOCKS5 or HTTP
 * CONNECT proxy, writing each handshake by hand into a byte buffer. Every proxy method first
 * reaches the proxy with connectDirect, which applies the configured I/O timeout to both connect
 * and reads. It then sends the request with writeBuffer and reads the reply with readFully, or
 * byte by byte for HTTP. An IOException raised inside a handshake's try block closes the socket
 * and is rethrown. The target is always sent as its resolved IP address, never as a host name.
 */
package com.melvenia.ftpclientlibrary;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProxyConnector {

    /**
     * Finds the first run of three digits in the reply header; in "HTTP/1.1 200 Connection
     * established" the version has no three-digit run, so the match is 200.
     */
    private static final Pattern statusPattern = Pattern.compile("(\\d{3})");

    private static int readFully(Socket socket, byte[] buf, int size) throws IOException {
        return readAtLeast(socket, buf, size, size);
    }

    /**
     * Reads into buf from offset 0 until at least minSize bytes have arrived, never asking for
     * more than maxSize or the buffer length. If the stream ends before minSize is reached, it
     * throws IOException. readFully passes size for both bounds, so it reads exactly size bytes.
     */
    private static int readAtLeast(Socket socket, byte[] buf, int minSize, int maxSize) throws IOException {
        int readTotal = 0;
        int newRead = 0;
        do {
            newRead = socket.getInputStream().read(buf, readTotal, Math.min(maxSize - readTotal, buf.length - readTotal));
            if (newRead == -1) {
                break;
            }
            readTotal += newRead;
        } while (readTotal < minSize);
        if (newRead == -1) {
            throw new IOException();
        }
        return readTotal;
    }

    /**
     * Copies the string's bytes, in the platform default charset, into buf at offset and returns
     * the count so callers can advance pos.
     */
    private static int writeString(byte[] buf, int offset, String data) {
        return writeBytes(buf, offset, data.getBytes());
    }

    private static int writeBytes(byte[] buf, int offset, byte[] data) {
        System.arraycopy(data, 0, buf, offset, data.length);
        return data.length;
    }

    private static String encodeCredentials(String username, String password) {
        // Padding is kept in the Base64 credentials.
        return Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private static void writeLine(Socket socket, String line) throws IOException {
        byte[] lineBytes = line.getBytes();
        writeBuffer(socket, lineBytes, lineBytes.length);
    }

    /**
     * Also used for the hop to the proxy; the read timeout set here stays on the socket after the
     * handshake.
     */
    public static void connectDirect(Socket socket, InetSocketAddress address) throws IOException {
        int timeout = ClientApplication.getInstance().getSettings().getIoTimeout();
        socket.connect(address, timeout);
        socket.setSoTimeout(timeout);
    }

    static void connectSocks4(Socket socket, InetSocketAddress address, InetSocketAddress proxyAddress, String username) throws IOException {
        int pos = 0;
        byte[] buf1024 = new byte[1024];
        // The target's IP bytes: 4 for IPv4 and 16 for IPv6.
        byte[] address4bytes = address.getAddress().getAddress();
        // SOCKS4 only supports IPv4 addresses
        if (address4bytes.length != 4) {
            throw new IOException();
        }
        connectDirect(socket, proxyAddress);
        try {
            buf1024[pos++] = 4; // socks version
            buf1024[pos++] = 1; // command: connect
            // The port is sent big-endian in two bytes; for example, 2121 (0x0849) goes out as
            // 0x08, 0x49.
            buf1024[pos++] = (byte) ((address.getPort() & 0xff00) >> 8);
            buf1024[pos++] = (byte) (address.getPort() & 0xff);
            pos += writeBytes(buf1024, pos, address4bytes);
            // The user id follows the address and ends with a zero byte.
            pos += writeString(buf1024, pos, username);
            buf1024[pos++] = 0; // NULL terminator
            writeBuffer(socket, buf1024, pos);
            pos = 0;
            // The SOCKS4 reply is 8 bytes: byte 0 must be 0 and byte 1 must be 90, which means the
            // request was granted.
            readFully(socket, buf1024, 8);
            if (buf1024[pos++] != 0 || buf1024[pos] != 90) {
                throw new IOException();
            }
        } catch (IOException e) {
            // A handshake that fails after the proxy connection closes the socket before the
            // exception reaches the caller.
            socket.close();
            throw e;
        }
    }

    static void connectHttpProxy(Socket socket, InetSocketAddress address, InetSocketAddress proxyAddress, String username, String password) throws IOException {
        connectDirect(socket, proxyAddress);
        String addressString = address.getAddress().getHostAddress();
        // IPv6 literals need brackets in the CONNECT target, for example [::1]:21.
        if (address.getAddress() instanceof Inet6Address) {
            addressString = "[" + addressString + "]";
        }
        int port = address.getPort();
        try {
            writeLine(socket, "CONNECT " + addressString + ":" + port + " HTTP/1.1\r\n" +
                    "Host: " + proxyAddress.getHostName() + "\r\n" +
                    "User-Agent: " + ClientApplication.getInstance().getAppName() + "\r\n" +
                    (username.equals("") || password.equals("") ? "" : "Authorization: Basic " + encodeCredentials(username, password) + "\r\n") +
                    "\r\n");
            // The whole response header must fit in one I/O buffer.
            byte[] buf = new byte[ClientApplication.getInstance().getSettings().getIoBufferSize()];
            int pos = 0;
            InputStream inputStream = socket.getInputStream();
            do {
                // Reading one byte at a time takes nothing past the header's end from the stream,
                // so bytes that follow it stay for the tunnelled connection.
                int bytesRead = inputStream.read(buf, pos, 1);
                if (bytesRead != 1) {
                    throw new IOException();
                }
                // stop at the blank line ending the response header
                if (pos >= 3) {
                    // Compares the last four bytes with CR LF CR LF; pos stops on the final LF, so
                    // statusLine leaves that byte out.
                    if (buf[pos - 3] == 0x0d && buf[pos - 2] == 0x0a && buf[pos - 1] == 0x0d && buf[pos] == 0x0a) {
                        break;
                    }
                }
                pos++;
            } while (pos < buf.length);
            // Reaching the end of the buffer without a blank line means the header was too long.
            if (pos == buf.length) {
                throw new IOException();
            }
            String statusLine = new String(buf, 0, pos);
            Matcher matcher = statusPattern.matcher(statusLine);
            if (!matcher.find()) {
                throw new IOException();
            }
            int status = Integer.valueOf(matcher.group(1));
            // Any 2xx status means the tunnel is open; a 407, for example, throws.
            if (status < 200 || status > 299) {
                throw new IOException();
            }
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    static void connectSocks5(Socket socket, InetSocketAddress address, InetSocketAddress proxyAddress, String username, String password) throws IOException {
        int pos = 0;
        connectDirect(socket, proxyAddress);
        try {
            // Username/password auth (method 2) is offered only when both values are non-empty;
            // otherwise the only method offered is 0, no auth.
            boolean auth = !(username.equals("") || password.equals(""));
            byte[] buf1024 = new byte[1024];
            buf1024[pos++] = 5; // socks version 5
            buf1024[pos++] = 1;  // number of auth methods
            buf1024[pos++] = (byte) (auth ? 2 : 0); // auth method
            writeBuffer(socket, buf1024, pos);
            pos = 0;
            readFully(socket, buf1024, 2);
            // The server must answer version 5 and pick the single method that was offered; any
            // other choice fails.
            if (buf1024[pos] != 5 || buf1024[++pos] != (auth ? 2 : 0)) {
                throw new IOException();
            }
            if (auth) {
                // Auth subnegotiation is version 1, then a length-prefixed username and password;
                // in the 2-byte reply, a status of 0 means success.
                buf1024[0] = 1;
                buf1024[1] = (byte) username.getBytes().length;
                int newPos = 2 + writeString(buf1024, 2, username);
                buf1024[newPos++] = (byte) password.getBytes().length;
                newPos += writeString(buf1024, newPos, password);
                writeBuffer(socket, buf1024, newPos);
                pos = 0;
                readFully(socket, buf1024, 2);
                if (buf1024[pos++] != 1 || buf1024[pos] != 0) {
                    throw new IOException();
                }
            }
            pos = 0;
            buf1024[pos++] = 5; // socks version
            buf1024[pos++] = 1; // command - [1]: connect, [2]: bind
            buf1024[pos++] = 0; // reserved
            byte[] addressBytes = address.getAddress().getAddress();
            // The address type follows the byte count: 4 bytes are sent as IPv4 (1) and anything
            // else as IPv6 (4).
            buf1024[pos++] = (byte) (addressBytes.length == 4 ? 1 : 4); // type - [1]: IPv4, [3]: domain name, [4]: IPv6 address
            pos += writeBytes(buf1024, pos, addressBytes);
            buf1024[pos++] = (byte) ((address.getPort() & 0xff00) >> 8);
            buf1024[pos++] = (byte) (address.getPort() & 0xff);
            writeBuffer(socket, buf1024, pos);
            pos = 0;
            // Reads 4 header bytes, an address as long as the one sent, and 2 port bytes (10 bytes
            // for IPv4, 22 for IPv6); byte 1 must be 0 for success.
            readFully(socket, buf1024, addressBytes.length + 6);
            if (buf1024[pos++] != 5 || buf1024[pos] != 0) {
                throw new IOException();
            }
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private static void writeBuffer(Socket socket, byte[] buf, int length) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(buf, 0, length);
    }

}
