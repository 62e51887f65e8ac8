/*
 * Turns a remote path into a full HTTP URL string built from the site's host, port and
 * credentials.
 */
package com.melvenia.ftpclientpro;

import com.melvenia.ftpclientlibrary.Site;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;

public final class ConnectionUrlBuilder extends DavFileClient {

	@Override
	protected String resolvePath(String path) {
		
		String url = null;
		
		Site site = getSettings();
		
		try {
			// Empty credentials are passed as null; a URIException leaves the result null.
			url = new HttpURL(
					site.getUsername().equals("") ? null : site.getUsername(),
					site.getPassword().equals("") ? null : site.getPassword(),
					site.getHost(),
					site.getPort(),
					path).toString();
		} catch (URIException ignore) {}
		
		return url;
	}
}
