/*
 * Holds one saved connection profile: server address, credentials, local and remote start folders,
 * transfer options and proxy settings. A Site can be copied field by field, compared by value, and
 * passed between Android components as a Parcel. For the Parcel form, writeToParcel and CREATOR
 * must read and write the fields in the same order. Fields marked final are fixed once the object
 * is built, and most of the others have setters that callers use to adjust a copy, such as
 * clearing its name or replacing its folders. Several getters and setters are alternate names for
 * the same field.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

public final class Site implements Parcelable, Serializable
{
    private String name;
    /**
     * Held as a FileEntry object, but equals and hashCode look only at its getName() value, while
     * the parcel form writes the whole object.
     */
    private final FileEntry protocol;
    private final String host;
    private final int port;
    private String username;
    private String password;
    private String account;
    private final boolean alwaysPromptForCredentials;
    private String localDirectory;
    private String remoteDirectory;
    private final boolean passiveMode;
    /**
     * Stored in a parcel by its ordinal, so it must not be null when writeToParcel runs.
     * Reordering SecurityMode's constants changes what a given number decodes to.
     */
    private final SecurityMode security;
    private final boolean forceShowHiddenFiles;
    private final boolean forceList;
    private final String timeZone;
    private String characterEncoding;
    private String notes;
    private final boolean compressTransfers;
    private String privateKey;
    private String domain;
    private final boolean preserveFileModificationTime;
    private boolean synchronizedBrowsing;
    private final boolean authFirst;
    /**
     * Written to and read from the parcel as a plain int, with no range check anywhere in this
     * class.
     */
    private final int proxyType;
    private final String proxyHost;
    /**
     * proxyPort is the only proxy field with a setter; the proxy type, host, user and password are
     * fixed at construction.
     */
    private int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;

    /**
     * Copies every field through the full constructor. The copy is shallow: it shares the same
     * FileEntry protocol instance with the source, but changing its name, folders or credentials
     * through setters leaves the source untouched. Passing null throws NullPointerException on the
     * first field access.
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
            site.account,
            site.alwaysPromptForCredentials,
            site.localDirectory,
            site.remoteDirectory,
            site.passiveMode,
            site.security,
            site.forceShowHiddenFiles,
            site.forceList,
            site.timeZone,
            site.characterEncoding,
            site.notes,
            site.compressTransfers,
            site.privateKey,
            site.domain,
            site.preserveFileModificationTime,
            site.synchronizedBrowsing,
            site.authFirst,
            site.proxyType,
            site.proxyHost,
            site.proxyPort,
            site.proxyUser,
            site.proxyPassword
        );
    }

    /**
     * Stores each argument as given, without validation, so any reference argument may be null.
     * writeToParcel still needs securityMode to be non-null because it calls ordinal() on it.
     */
    public Site(
        String name,
        FileEntry protocol,
        String host,
        int port,
        String username,
        String password,
        String account,
        boolean alwaysPromptForCredentials,
        String localDirectory,
        String remoteDirectory,
        boolean passiveMode,
        SecurityMode securityMode,
        boolean forceShowHiddenFiles,
        boolean forceList,
        String timeZone,
        String characterEncoding,
        String notes,
        boolean compressTransfers,
        String privateKey,
        String domain,
        boolean preserveFileModificationTime,
        boolean synchronizedBrowsing,
        boolean authFirst,
        int proxyType,
        String proxyHost,
        int proxyPort,
        String proxyUser,
        String proxyPassword
    )
    {
        this.name = name;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.account = account;
        this.alwaysPromptForCredentials = alwaysPromptForCredentials;
        this.localDirectory = localDirectory;
        this.remoteDirectory = remoteDirectory;
        this.passiveMode = passiveMode;
        this.security = securityMode;
        this.forceShowHiddenFiles = forceShowHiddenFiles;
        this.forceList = forceList;
        this.timeZone = timeZone;
        this.characterEncoding = characterEncoding;
        this.notes = notes;
        this.compressTransfers = compressTransfers;
        this.privateKey = privateKey;
        this.domain = domain;
        this.preserveFileModificationTime = preserveFileModificationTime;
        this.synchronizedBrowsing = synchronizedBrowsing;
        this.authFirst = authFirst;
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public String getTimeZone()
    {
        return this.timeZone;
    }

    public String getUsername()
    {
        return this.username;
    }

    public String getAccount()
    {
        return this.account;
    }

    public void setProxyPort(int val)
    {
        this.proxyPort = val;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    /**
     * Writes the same field that isSynchronized and isSynchronizedBrowsing both return.
     */
    public void setSynchronized(boolean synchronizedBrowsing)
    {
        this.synchronizedBrowsing = synchronizedBrowsing;
    }

    /**
     * Writes characterEncoding, which getCharset and getCharacterEncoding both read back.
     */
    public void setCharset(String characterEncoding)
    {
        this.characterEncoding = characterEncoding;
    }

    public boolean isAlwaysPromptForCredentials()
    {
        return this.alwaysPromptForCredentials;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public boolean isAuthFirst()
    {
        return this.authFirst;
    }

    public String getCharacterEncoding()
    {
        return this.characterEncoding;
    }

    /**
     * Alias for the local start folder, read back by getLocalPath and getLocalDirectory.
     */
    public void setLocalPath(String localDirectory)
    {
        this.localDirectory = localDirectory;
    }

    /**
     * Zero declares that the parcel form carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isCompressTransfers()
    {
        return this.compressTransfers;
    }

    /**
     * Two Sites are equal when they are the same instance, or when both are exactly this class and
     * all 28 fields match. SiteAdapter relies on this through contains() and remove(), so
     * selection works by field values rather than by instance.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean bEq = true;

        if (obj != this)
        {
            // Uses a getClass comparison instead of instanceof; since Site is final, both tests
            // accept the same objects.
            if (obj == null || obj.getClass() != this.getClass())
            {
                bEq = false;
            }
            else
            {
                Site site = (Site) obj;
                // String fields are compared null-safely; two nulls are equal. Protocols are
                // compared by getName(), not by identity.
                if (!eq(site.name, this.name) ||
                    !eq(protocolName(site.protocol), protocolName(this.protocol)) ||
                    !eq(site.host, this.host) ||
                    site.port != this.port ||
                    !eq(site.username, this.username) ||
                    !eq(site.password, this.password) ||
                    !eq(site.account, this.account) ||
                    site.alwaysPromptForCredentials != this.alwaysPromptForCredentials ||
                    !eq(site.localDirectory, this.localDirectory) ||
                    !eq(site.remoteDirectory, this.remoteDirectory) ||
                    site.passiveMode != this.passiveMode ||
                    site.security != this.security ||
                    site.forceShowHiddenFiles != this.forceShowHiddenFiles ||
                    site.forceList != this.forceList ||
                    !eq(site.timeZone, this.timeZone) ||
                    !eq(site.characterEncoding, this.characterEncoding) ||
                    !eq(site.notes, this.notes) ||
                    site.compressTransfers != this.compressTransfers ||
                    !eq(site.privateKey, this.privateKey) ||
                    !eq(site.domain, this.domain) ||
                    site.preserveFileModificationTime != this.preserveFileModificationTime ||
                    site.synchronizedBrowsing != this.synchronizedBrowsing ||
                    site.authFirst != this.authFirst ||
                    site.proxyType != this.proxyType ||
                    !eq(site.proxyHost, this.proxyHost) ||
                    site.proxyPort != this.proxyPort ||
                    !eq(site.proxyUser, this.proxyUser) ||
                    !eq(site.proxyPassword, this.proxyPassword))
                {
                    bEq = false;
                }
            }
        }

        return bEq;
    }

    /**
     * Hashes seven of the fields, with port boxed to Integer. Equal Sites agree on all seven, so
     * they get equal hashes. Two sites that differ only in, say, password or proxy settings land
     * on the same hash, which is allowed. Any field added here must also be compared in equals.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
            this.name, protocolName(this.protocol), this.host, this.port, this.username,
            this.remoteDirectory, this.security
        });
    }

    /**
     * Null-safe equality: eq(null, null) is true, eq(null, "x") is false, and otherwise
     * a.equals(b) decides.
     */
    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Maps a null protocol to null, so two Sites without a protocol still compare equal on this
     * field.
     */
    private static String protocolName(FileEntry protocol)
    {
        return protocol == null ? null : protocol.getName();
    }

    public String getDomain()
    {
        return this.domain;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPrivateKey(String privateKey)
    {
        this.privateKey = privateKey;
    }

    public boolean isForceList()
    {
        return this.forceList;
    }

    /**
     * Sets remoteDirectory, the folder that getInitialDirectory and getRemoteDirectory return.
     */
    public void setInitialDirectory(String remoteDirectory)
    {
        this.remoteDirectory = remoteDirectory;
    }

    public boolean isForceShowHiddenFiles()
    {
        return this.forceShowHiddenFiles;
    }

    public String getHost()
    {
        return this.host;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getLocalDirectory()
    {
        return this.localDirectory;
    }

    public String getName()
    {
        return this.name;
    }

    public String getNotes()
    {
        return this.notes;
    }

    public boolean isPassiveMode()
    {
        return this.passiveMode;
    }

    public String getPassword()
    {
        return this.password;
    }

    public int getPort()
    {
        return this.port;
    }

    public boolean isPreserveFileModificationTime()
    {
        return this.preserveFileModificationTime;
    }

    public String getPrivateKey()
    {
        return this.privateKey;
    }

    public FileEntry getProtocol()
    {
        return this.protocol;
    }

    public String getProxyHost()
    {
        return this.proxyHost;
    }

    public String getProxyPassword()
    {
        return this.proxyPassword;
    }

    public int getProxyPort()
    {
        return this.proxyPort;
    }

    public int getProxyType()
    {
        return this.proxyType;
    }

    public String getProxyUser()
    {
        return this.proxyUser;
    }

    /**
     * Writes every field in declaration order, with each boolean as 1 or 0 and security as its
     * ordinal. The flags argument is not used. readFromParcel consumes values in exactly this
     * sequence, so adding, removing or moving a field must change both methods together. Example:
     * passiveMode true is written as 1, and security REQUIRE_SECURE is written as 1, its position
     * in SecurityMode.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(this.name);
        // Flags 0 is passed for the nested protocol, regardless of the flags this method received.
        parcel.writeParcelable(this.protocol, 0);
        parcel.writeString(this.host);
        parcel.writeInt(this.port);
        parcel.writeString(this.username);
        parcel.writeString(this.password);
        parcel.writeString(this.account);
        parcel.writeInt(this.alwaysPromptForCredentials ? 1 : 0);
        parcel.writeString(this.localDirectory);
        parcel.writeString(this.remoteDirectory);
        parcel.writeInt(this.passiveMode ? 1 : 0);
        // Throws NullPointerException if security is null.
        parcel.writeInt(this.security.ordinal());
        parcel.writeInt(this.forceShowHiddenFiles ? 1 : 0);
        parcel.writeInt(this.forceList ? 1 : 0);
        parcel.writeString(this.timeZone);
        parcel.writeString(this.characterEncoding);
        parcel.writeString(this.notes);
        parcel.writeInt(this.compressTransfers ? 1 : 0);
        parcel.writeString(this.privateKey);
        parcel.writeString(this.domain);
        parcel.writeInt(this.preserveFileModificationTime ? 1 : 0);
        parcel.writeInt(this.synchronizedBrowsing ? 1 : 0);
        parcel.writeInt(this.authFirst ? 1 : 0);
        parcel.writeInt(this.proxyType);
        parcel.writeString(this.proxyHost);
        parcel.writeInt(this.proxyPort);
        parcel.writeString(this.proxyUser);
        parcel.writeString(this.proxyPassword);
    }

    public String getRemoteDirectory()
    {
        return this.remoteDirectory;
    }

    public boolean isSynchronizedBrowsing()
    {
        return this.synchronizedBrowsing;
    }

    public SecurityMode getSecurity()
    {
        return this.security;
    }

    /**
     * Returns the same field as getSecurity; there is no separate transfer setting.
     */
    public SecurityMode getTransferSecurity()
    {
        return this.security;
    }

    /**
     * Alias of getUsername.
     */
    public String getUser()
    {
        return this.username;
    }

    public String getCharset()
    {
        return this.characterEncoding;
    }

    public String getLocalPath()
    {
        return this.localDirectory;
    }

    public String getInitialDirectory()
    {
        return this.remoteDirectory;
    }

    public boolean isSynchronized()
    {
        return this.synchronizedBrowsing;
    }

    public String getProxyUsername()
    {
        return this.proxyUser;
    }

    /**
     * Android locates this public static field by name to rebuild Sites from a parcel.
     * createFromParcel and newArray only forward to readFromParcel and newSiteArray.
     */
    public final static Parcelable.Creator<Site> CREATOR = new Parcelable.Creator<Site>()
    {
        public Site readFromParcel(Parcel parcel)
        {
            // Java evaluates the arguments left to right, so each read lines up with the matching
            // write in writeToParcel. Any nonzero int becomes true. The security int indexes
            // SecurityMode.values(), so a number outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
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
     * The parcel form stores these constants as 0, 1 and 2. Adding new constants only at the end
     * keeps existing numbers decoding to the same modes.
     */
    enum SecurityMode
    {
        PREFER_SECURE,
        REQUIRE_SECURE,
        PREFER_INSECURE
    }
}
