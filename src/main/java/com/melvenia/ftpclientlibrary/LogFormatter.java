/*
 * Turns a LogEntry into styled text for a log row: the message is escaped into HTML, commands,
 * replies and debug lines are wrapped in font tags using theme colours read once at construction,
 * and web and e-mail addresses in replies become links before Html.fromHtml parses the result.
 */
package com.melvenia.ftpclientlibrary;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogFormatter {

	private static final Pattern LINK_PATTERN;
	
	static {
		final StringBuilder builder = new StringBuilder();
		builder.append("((?:http|https|ftp)://");											// URL scheme
		builder.append("[a-zA-Z0-9](?:[a-zA-Z0-9/?\\-_#\\.;&@:]*[a-zA-Z0-9/])?)");			// URL address
		builder.append("|([a-zA-z][a-zA-z0-9\\.\\-]*@[a-zA-Z0-9](?:[a-zA-z0-9\\.\\-]*[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-z0-9\\.\\-]*[a-zA-Z0-9])?))+");	// E-Mail
		LINK_PATTERN = Pattern.compile(builder.toString());		
	}
	
	private final String commandColor, replyColor, debugColor;
	
	LogFormatter(final Activity activity) {
		commandColor = getColorHex(activity, R.attr.logCommandColor);
		replyColor = getColorHex(activity, R.attr.logReplyColor);
		debugColor = getColorHex(activity, R.attr.logDebugColor);
	}
	
	private String getColorHex(final Activity activity, final int resourceId) {
		// Drops the alpha byte and left-pads to six hex digits, so a theme colour 0xFF0000FF
		// becomes "0000ff".
		return FileUtils.padLeft(Integer.toHexString(FileUtils.getThemeColor(activity, resourceId) & 0x00ffffff), '0', 6);
	}
	
	Spanned formatEntry(final LogEntry entry) {
		String message = entry.getMessage().trim();
		// Ampersands go first so the entities added by later replacements are not escaped twice.
		message = message.replace("&", "&amp;");
		message = message.replace("\"", "&quot;");
		message = message.replace("<", "&lt;");
		// Leading and doubled spaces become non-breaking so indentation survives the HTML parser's
		// whitespace collapsing.
		message = message.replace("\n ", "\n&nbsp;");
		message = message.replace("  ", " &nbsp;");
		message = message.replace("\n", "<br/>");
		
		if (entry.getType().equals(LogEntry.Type.COMMAND)) {
			message = "<font color=\"#" + commandColor + "\">" + message + "</font>";
		} else if (entry.getType().equals(LogEntry.Type.DEBUG) || entry.getType().equals(LogEntry.Type.DEBUG_RAW)) {
			message = "<font color=\"#" + debugColor + "\">" + message + "</font>";
		} else if (entry.getType().equals(LogEntry.Type.REPLY)) {
			final Matcher matcher = LINK_PATTERN.matcher(message);
			
			StringBuffer builder = new StringBuffer();
			while (matcher.find()) {
				// Group 1 is set only for web URLs, so an e-mail match gets a mailto: prefix in
				// its href.
				matcher.appendReplacement(builder, "<a href=\"" + (matcher.group(1) == null ? "mailto:" : "") + matcher.group() + "\">" + matcher.group() + "</a>");
			}
			
			if (builder.length() > 0) {
				matcher.appendTail(builder);
				message = builder.toString();
			}

			message = "<font color=\"#" + replyColor + "\">" + message + "</font>";
		}

		return Html.fromHtml(message);
	}
}
