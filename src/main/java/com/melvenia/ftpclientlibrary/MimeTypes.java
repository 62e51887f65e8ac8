/*
 * Builds a read-only sorted map from lowercase extension to MIME type once, at class load, out of
 * a flat pair array. It also classifies a path as image, audio or video by the type prefix of its
 * extension's entry. getDefaultMimeTypes hands out that same shared map and kindOf reads it, so
 * the two always agree.
 */
package com.melvenia.ftpclientlibrary;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The default extension -> MIME type table (file_types is seeded and reset from it) and the media
 * kind of a path. A plain table: the system's MimeTypeMap may be empty.
 */
final class MimeTypes
{
	/**
	 * kindOf produces only these three kinds; every other type, such as text or application, maps
	 * to null.
	 */
	enum MediaKind
	{
		IMAGE,
		AUDIO,
		VIDEO
	}

	/**
	 * The array holds flat pairs: each even index is a lowercase extension without the dot, and
	 * the next index is its MIME type. The length must stay even, or the loader reads past the
	 * end.
	 */
	private static final String[] TABLE = {
			"3gp", "video/3gpp",
			"7z", "application/x-7z-compressed",
			"aac", "audio/aac",
			"apk", "application/vnd.android.package-archive",
			"avi", "video/x-msvideo",
			"bmp", "image/bmp",
			"bz2", "application/x-bzip2",
			"c", "text/x-csrc",
			"conf", "text/plain",
			"cpp", "text/x-c++src",
			"css", "text/css",
			"csv", "text/csv",
			"doc", "application/msword",
			"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"epub", "application/epub+zip",
			"flac", "audio/flac",
			"gif", "image/gif",
			"gz", "application/gzip",
			"h", "text/x-chdr",
			"htm", "text/html",
			"html", "text/html",
			"ico", "image/x-icon",
			"ini", "text/plain",
			"jar", "application/java-archive",
			"java", "text/x-java",
			"jpeg", "image/jpeg",
			"jpg", "image/jpeg",
			"js", "application/javascript",
			"json", "application/json",
			"log", "text/plain",
			"m3u", "audio/x-mpegurl",
			"m4a", "audio/mp4",
			"m4v", "video/mp4",
			"md", "text/markdown",
			"mid", "audio/midi",
			"midi", "audio/midi",
			"mkv", "video/x-matroska",
			"mov", "video/quicktime",
			"mp3", "audio/mpeg",
			"mp4", "video/mp4",
			"mpeg", "video/mpeg",
			"mpg", "video/mpeg",
			"odp", "application/vnd.oasis.opendocument.presentation",
			"ods", "application/vnd.oasis.opendocument.spreadsheet",
			"odt", "application/vnd.oasis.opendocument.text",
			"oga", "audio/ogg",
			"ogg", "audio/ogg",
			"ogv", "video/ogg",
			"opus", "audio/ogg",
			"pdf", "application/pdf",
			"php", "text/x-php",
			"png", "image/png",
			"ppt", "application/vnd.ms-powerpoint",
			"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"properties", "text/plain",
			"py", "text/x-python",
			"rar", "application/x-rar-compressed",
			"rtf", "application/rtf",
			"sh", "application/x-sh",
			"sql", "application/sql",
			"svg", "image/svg+xml",
			"tar", "application/x-tar",
			"tgz", "application/gzip",
			"tif", "image/tiff",
			"tiff", "image/tiff",
			"ts", "video/mp2t",
			"txt", "text/plain",
			"wav", "audio/x-wav",
			"webm", "video/webm",
			"webp", "image/webp",
			"wma", "audio/x-ms-wma",
			"wmv", "video/x-ms-wmv",
			"xls", "application/vnd.ms-excel",
			"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"xml", "text/xml",
			"yaml", "text/yaml",
			"yml", "text/yaml",
			"zip", "application/zip"
	};

	private static final Map<String, String> DEFAULTS;

	static
	{
		TreeMap<String, String> map = new TreeMap<String, String>();
		// The loop steps two at a time. A repeated extension would keep the later type, since put
		// overwrites.
		for (int i = 0; i < TABLE.length; i += 2)
		{
			map.put(TABLE[i], TABLE[i + 1]);
		}
		// The map is wrapped read-only so callers of getDefaultMimeTypes cannot change the shared
		// defaults. The TreeMap keeps the keys in alphabetical order.
		DEFAULTS = Collections.unmodifiableMap(map);
	}

	/**
	 * The class holds only static members, so it is never instantiated.
	 */
	private MimeTypes()
	{
	}

	/**
	 * Lowercase extension (no dot) -> MIME type.
	 */
	static Map<String, String> getDefaultMimeTypes()
	{
		return DEFAULTS;
	}

	/**
	 * The media kind of a path by its extension in the default table; null when it is not media.
	 */
	static MediaKind kindOf(String path)
	{
		// Lowercasing with Locale.ROOT keeps the lookup independent of the device language. For
		// example, an extension MP3 becomes mp3, then audio/mpeg, then AUDIO.
		String mimeType = DEFAULTS.get(FileUtils.getExtension(path).toLowerCase(Locale.ROOT));
		if (mimeType == null)
		{
			return null;
		}
		if (mimeType.startsWith("image/"))
		{
			return MediaKind.IMAGE;
		}
		if (mimeType.startsWith("audio/"))
		{
			return MediaKind.AUDIO;
		}
		// Only the prefix is tested, so ts (video/mp2t) counts as VIDEO and m3u (audio/x-mpegurl)
		// counts as AUDIO.
		if (mimeType.startsWith("video/"))
		{
			return MediaKind.VIDEO;
		}
		return null;
	}
}
