/*
 * Wraps a Site so that connections can be used as hash map or set keys. Two keys are equal when
 * the protocol name, host, port and username match, and hashCode hashes those same four values so
 * equal keys hash alike.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Objects;

final class ConnectionKey {

	private final Site session;

	ConnectionKey(Site session) {
		this.session = session;
	}

	public Site getSession() {
		return session;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !this.getClass().equals(obj.getClass())) {
			return false;
		}
		ConnectionKey key = (ConnectionKey) obj;
		// Other Site state is not compared, so sites that differ only elsewhere map to the same
		// key.
		return session.getProtocol().getName().equals(key.session.getProtocol().getName()) &&
				session.getHost().equals(key.session.getHost()) &&
				session.getPort() == key.session.getPort() &&
				session.getUsername().equals(key.session.getUsername());
	}

	@Override
	public int hashCode() {
		return Objects.hash(session.getProtocol().getName(), session.getHost(),
				session.getPort(), session.getUsername());
	}

	@Override
	public String toString() {
		return "protocol="
				+ session.getProtocol().getName() + " host=" + session.getHost()
				+ " port=" + session.getPort() + " user=" + session.getUsername();
	}

}
