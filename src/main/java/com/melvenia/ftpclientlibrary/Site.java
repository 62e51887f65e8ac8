package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Saved connection profile, passed between components as a Parcelable and also Serializable.
 * Fields that are final cannot change after construction; the rest have setters.
 */
public final class Site implements Parcelable, Serializable
{
    private String name;
    private final FileEntry protocol;
    private final String host;
    private final int port;
    private String username;
    private String password;
    private String remotePath;
    private final boolean passive;
    private String localPath;
    private String initialDirectory;
    private final boolean anonymous;
    private final SecurityMode security;
    private final boolean ignoreCertificate;
    private final boolean useProxy;
    private final String proxyHost;
    private String charset;
    private String keyFile;
    private final boolean hidden;
    private String timeZone;
    private String keyPassphrase;
    private final boolean compressed;
    private boolean autoConnect;
    private final boolean binaryMode;
    private final int timeout;
    private final String proxyUsername;
    private int retries;
    private final String proxyPassword;
    private final String serverLabel;

    /**
     * Copy constructor. It copies field references, so the copy shares the same FileEntry and
     * string objects as the source.
     */
    public Site(Site site)
    {
        this(
            site.name,
            site.protocol,
            site.host,
            site.port,
            site.username,
            site.password,
            site.remotePath,
            site.passive,
            site.localPath,
            site.initialDirectory,
            site.anonymous,
            site.security,
            site.ignoreCertificate,
            site.useProxy,
            site.proxyHost,
            site.charset,
            site.keyFile,
            site.hidden,
            site.timeZone,
            site.keyPassphrase,
            site.compressed,
            site.autoConnect,
            site.binaryMode,
            site.timeout,
            site.proxyUsername,
            site.retries,
            site.proxyPassword,
            site.serverLabel
        );
    }

    /**
     * Takes every field in declaration order. The Parcel creator calls this constructor with
     * arguments in exactly this order, so any reordering must be made in both places.
     */
    public Site(
        String name,
        FileEntry protocol,
        String host,
        int port,
        String username,
        String password,
        String remotePath,
        boolean passive,
        String localPath,
        String initialDirectory,
        boolean anonymous,
        SecurityMode securityMode,
        boolean ignoreCertificate,
        boolean useProxy,
        String proxyHost,
        String charset,
        String keyFile,
        boolean hidden,
        String timeZone,
        String keyPassphrase,
        boolean compressed,
        boolean autoConnect,
        boolean binaryMode,
        int timeout,
        String proxyUsername,
        int retries,
        String proxyPassword,
        String serverLabel
    )
    {
        this.name = name;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.remotePath = remotePath;
        this.passive = passive;
        this.localPath = localPath;
        this.initialDirectory = initialDirectory;
        this.anonymous = anonymous;
        this.security = securityMode;
        this.ignoreCertificate = ignoreCertificate;
        this.useProxy = useProxy;
        this.proxyHost = proxyHost;
        this.charset = charset;
        this.keyFile = keyFile;
        this.hidden = hidden;
        this.timeZone = timeZone;
        this.keyPassphrase = keyPassphrase;
        this.compressed = compressed;
        this.autoConnect = autoConnect;
        this.binaryMode = binaryMode;
        this.timeout = timeout;
        this.proxyUsername = proxyUsername;
        this.retries = retries;
        this.proxyPassword = proxyPassword;
        this.serverLabel = serverLabel;
    }

    String getProxyHost()
    {
        return this.proxyHost;
    }

    public String getUsername()
    {
        return this.username;
    }

    public String getRemotePath()
    {
        return this.remotePath;
    }

    void setRetries(int val)
    {
        this.retries = val;
    }

    public void setRemotePath(String remotePath)
    {
        this.remotePath = remotePath;
    }

    void setAutoConnect(boolean autoConnect)
    {
        this.autoConnect = autoConnect;
    }

    void setCharset(String charset)
    {
        this.charset = charset;
    }

    boolean isPassive()
    {
        return this.passive;
    }

    void setKeyPassphrase(String keyPassphrase)
    {
        this.keyPassphrase = keyPassphrase;
    }

    boolean isBinaryMode()
    {
        return this.binaryMode;
    }

    public String getCharset()
    {
        return this.charset;
    }

    void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality covers all 28 fields, protocol included. Changing a mutable field such as name
        // or password changes equality, so a Site held in a list may stop matching a copy made
        // earlier.
        boolean bEq = true;

        if (obj != this)
        {
            // Uses exact class comparison rather than instanceof. Since the class is final, the
            // two checks give the same result.
            if (obj == null || obj.getClass() != this.getClass())
            {
                bEq = false;
            }
            else
            {
                Site site = (Site) obj;
                // Every String field is dereferenced directly, so a null string on either side
                // throws NullPointerException instead of returning false. Protocols are compared
                // by getName(), not by identity.
                if (!site.name.equals(this.name) ||
                    !site.protocol.getName().equals(this.protocol.getName()) ||
                    !site.host.equals(this.host) ||
                    site.port != this.port ||
                    !site.username.equals(this.username) ||
                    !site.password.equals(this.password) ||
                    !site.remotePath.equals(this.remotePath) ||
                    site.passive != this.passive ||
                    !site.localPath.equals(this.localPath) ||
                    !site.initialDirectory.equals(this.initialDirectory) ||
                    site.anonymous != this.anonymous ||
                    !site.security.equals(this.security) ||
                    site.ignoreCertificate != this.ignoreCertificate ||
                    site.useProxy != this.useProxy ||
                    !site.proxyHost.equals(this.proxyHost) ||
                    !site.charset.equals(this.charset) ||
                    !site.keyFile.equals(this.keyFile) ||
                    site.hidden != this.hidden ||
                    !site.timeZone.equals(this.timeZone) ||
                    !site.keyPassphrase.equals(this.keyPassphrase) ||
                    site.compressed != this.compressed ||
                    site.autoConnect != this.autoConnect ||
                    site.binaryMode != this.binaryMode ||
                    site.timeout != this.timeout ||
                    !site.proxyUsername.equals(this.proxyUsername) ||
                    site.retries != this.retries ||
                    !site.proxyPassword.equals(this.proxyPassword) ||
                    !site.serverLabel.equals(this.serverLabel))
                {
                    bEq = false;
                }
            }
        }

        return bEq;
    }

    public String getKeyPassphrase()
    {
        return this.keyPassphrase;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    boolean isUseProxy()
    {
        return this.useProxy;
    }

    void setInitialDirectory(String initialDirectory)
    {
        this.initialDirectory = initialDirectory;
    }

    boolean isIgnoreCertificate()
    {
        return this.ignoreCertificate;
    }

    public String getHost()
    {
        return this.host;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    String getLocalPath()
    {
        return this.localPath;
    }

    public String getName()
    {
        return this.name;
    }

    String getKeyFile()
    {
        return this.keyFile;
    }

    boolean isAnonymous()
    {
        return this.anonymous;
    }

    public String getPassword()
    {
        return this.password;
    }

    public int getPort()
    {
        return this.port;
    }

    boolean isCompressed()
    {
        return this.compressed;
    }

    public String getTimeZone()
    {
        return this.timeZone;
    }

    public FileEntry getProtocol()
    {
        return this.protocol;
    }

    String getProxyUsername()
    {
        return this.proxyUsername;
    }

    String getServerLabel()
    {
        return this.serverLabel;
    }

    int getRetries()
    {
        return this.retries;
    }

    int getTimeout()
    {
        return this.timeout;
    }

    String getProxyPassword()
    {
        return this.proxyPassword;
    }

    /**
     * The write order here is the wire format read back by CREATOR.readFromParcel. Adding,
     * removing or reordering a field means changing both methods together.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(this.name);
        parcel.writeParcelable(this.protocol, 0);
        parcel.writeString(this.host);
        parcel.writeInt(this.port);
        parcel.writeString(this.username);
        parcel.writeString(this.password);
        parcel.writeString(this.remotePath);
        // Booleans are stored as ints (1 or 0) and read back as "!= 0".
        parcel.writeInt(this.passive ? 1 : 0);
        parcel.writeString(this.localPath);
        parcel.writeString(this.initialDirectory);
        parcel.writeInt(this.anonymous ? 1 : 0);
        // The security mode is stored by its ordinal. Reordering or inserting SecurityMode
        // constants changes the meaning of existing parcels.
        parcel.writeInt(this.security.ordinal());
        parcel.writeInt(this.ignoreCertificate ? 1 : 0);
        parcel.writeInt(this.useProxy ? 1 : 0);
        parcel.writeString(this.proxyHost);
        parcel.writeString(this.charset);
        parcel.writeString(this.keyFile);
        parcel.writeInt(this.hidden ? 1 : 0);
        parcel.writeString(this.timeZone);
        parcel.writeString(this.keyPassphrase);
        parcel.writeInt(this.compressed ? 1 : 0);
        parcel.writeInt(this.autoConnect ? 1 : 0);
        parcel.writeInt(this.binaryMode ? 1 : 0);
        parcel.writeInt(this.timeout);
        parcel.writeString(this.proxyUsername);
        parcel.writeInt(this.retries);
        parcel.writeString(this.proxyPassword);
        parcel.writeString(this.serverLabel);
    }

    public String getInitialDirectory()
    {
        return this.initialDirectory;
    }

    boolean isAutoConnect()
    {
        return this.autoConnect;
    }

    public SecurityMode getSecurity()
    {
        return this.security;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. A parcel from a mismatched layout
     * silently shifts every following value.
     */
    public final static Parcelable.Creator<Site> CREATOR = new Parcelable.Creator<Site>()
    {
        public Site readFromParcel(Parcel parcel)
        {
            return new Site(
                parcel.readString(),
                parcel.readParcelable(FileEntry.class.getClassLoader()),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                SecurityMode.values()[parcel.readInt()],
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString());
        }

        public Site[] newSiteArray(int size)
        {
            return new Site[size];
        }

        @Override
        public final Site createFromParcel(Parcel parcel)
        {
            return readFromParcel(parcel);
        }

        @Override
        public final Site[] newArray(int size)
        {
            return newSiteArray(size);
        }

    };

    /**
     * Only the ordinals of these constants are parcelled, so their order is part of the Parcel
     * format.
     */
    enum SecurityMode
    {
        PREFER_SECURE,
        REQUIRE_SECURE,
        PREFER_INSECURE
    }
}
