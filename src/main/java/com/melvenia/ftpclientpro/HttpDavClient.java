package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.Site;

import org.apache.a.c.af;
import org.apache.a.c.as;

public final class HttpDavClient extends DavFileClient {

	/**
	 * Builds an http URL from the site with the username and password in it; empty values are left
	 * out, and null is returned if the URL cannot be built.
	 */
	@Override
	protected String resolvePath(String path) {
		Site site = getSite();
		String url = null;
		try {
			url = new af(site.getUsername().equals("") ? null : site.getUsername(), site.getPassword().equals("") ? null : site.getPassword(), site.getHost(), site.getPort(), path)
					.toString();
		} catch (as ignore) {
		}
		return url;
	}

}
