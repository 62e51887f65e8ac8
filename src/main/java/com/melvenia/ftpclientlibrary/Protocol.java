/*
 * Describes one connection protocol: its id, string-resource names, client implementation class,
 * default port and which credential fields it uses. Instances can be passed as Parcelables,
 * written by writeToParcel and rebuilt by CREATOR in the same field order, or by Java
 * serialization. A protocol with no client class reports itself as unavailable.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import java.io.Serializable;

public final class Protocol implements android.os.Parcelable, Serializable {
    public static final Creator<Protocol> CREATOR = new Creator<Protocol>() {
        @Override
        public Protocol createFromParcel(Parcel source) {
            try {
                // Reads the fields in exactly the order writeToParcel writes them; booleans come
                // back from 1/0 ints via != 0.
                return new Protocol(source.readString(), source.readInt(), source.readInt(), source.readString(), source.readInt(), source.readInt() != 0, source.readInt() != 0, source.readInt() != 0, source.readInt() != 0, source.readInt() != 0);
            } catch (ClassNotFoundException e) {
                // Reached only when a parceled client class name cannot be resolved in this
                // process.
                throw new AssertionError();
            }
        }

        @Override
        public Protocol[] newArray(int size) {
            return new Protocol[size];
        }
    };

    private final String id;
    @StringRes
    private final int name;
    @StringRes
    private final int shortName;
    /**
     * Null when there is no implementation; a parcel carries it as its class name, or as an empty
     * string for null.
     */
    private final Class<? extends Client> clientClass;
    private final int defaultPort;
    private final boolean secure;

    private final boolean needsUser;
    private final boolean usesAccount;
    private final boolean usesPrivateKey;
    private final boolean usesDomain;

    public Protocol(String id, @StringRes int name, @StringRes int shortName, Class<? extends Client> clientClass, int defaultPort, boolean secure, boolean needsUser, boolean usesAccount, boolean usesPrivateKey, boolean usesDomain) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.clientClass = clientClass;
        this.defaultPort = defaultPort;
        this.secure = secure;
        this.needsUser = needsUser;
        this.usesAccount = usesAccount;
        this.usesPrivateKey = usesPrivateKey;
        this.usesDomain = usesDomain;
    }

    private Protocol(String id, @StringRes int name, @StringRes int shortName, String clientClassName, int defaultPort, boolean secure, boolean needsUser, boolean usesAccount, boolean usesPrivateKey, boolean usesDomain) throws ClassNotFoundException {
        // An empty name maps back to null; any other name is resolved with Class.forName, which
        // throws ClassNotFoundException when the class cannot be found.
        this(id, name, shortName, clientClassName.isEmpty() ? null : (Class<? extends Client>) Class.forName(clientClassName), defaultPort, secure, needsUser, usesAccount, usesPrivateKey, usesDomain);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public int describeContents() {
        return 0;
    }

    public Class<? extends Client> getClientClass() {
        return clientClass;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // The stored field is a string resource id, resolved through Utils.getString on each call.
        return Utils.getString(name);
    }

    public String getShortName() {
        return Utils.getString(shortName);
    }

    public boolean isAvailable() {
        return clientClass != null;
    }

    public boolean needsUser() {
        return needsUser;
    }

    @Override
    public String toString() {
        // Returns the id, so lists and logs show the protocol id rather than its display name.
        return id;
    }

    public boolean usesAccount() {
        return usesAccount;
    }

    public boolean usesDomain() {
        return usesDomain;
    }

    public boolean usesPrivateKey() {
        return usesPrivateKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(name);
        dest.writeInt(shortName);
        // The class is stored by name, and the empty string stands for no client class, which
        // matches the private constructor.
        dest.writeString(clientClass == null ? "" : clientClass.getName());
        dest.writeInt(defaultPort);
        dest.writeInt(secure ? 1 : 0);
        dest.writeInt(needsUser ? 1 : 0);
        dest.writeInt(usesAccount ? 1 : 0);
        dest.writeInt(usesPrivateKey ? 1 : 0);
        dest.writeInt(usesDomain ? 1 : 0);
    }
}
