package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.Site;

import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;

public final class DefaultDavFileClient extends DavFileClient {

	/**
	 * Builds an https URL from the site with the username and password in it; empty values are left
	 * out, and null is returned if the URL cannot be built.
	 */
	@Override
	protected String resolvePath(String path) {
		Site site = getSettings();
		String url = null;
		try {
			// Username and password must be non-null. An empty one is passed as null rather than
			// as an empty credential.
			url = new HttpsURL(site.getUsername().equals("") ? null : site.getUsername(), site.getPassword().equals("") ? null : site.getPassword(), site.getHost(), site.getPort(), path)
					.toString();
		} catch (URIException ignore) {
		}
		return url;
	}

}
