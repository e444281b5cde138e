/*
 * Validates a file URL given without its "file:" scheme and splits it into root, location and
 * filename, and supplies percent-decoding and encoding helpers. After HttpUrl parses the string,
 * the constructor rejects dot segments and strings not starting with "//", lowercases the path and
 * derives the parts.
 */
package com.sun.midp.io.j2me.file;

import com.sun.midp.io.HttpUrl;

public class FileUrl extends HttpUrl {

	public String url = null;
	public String filename = null;
	public String root = null;
	public String location = null;
	public String param = null;

	public static final String protocol = "file";

	public static char FILE_SEPARATOR            = '/';  // file separator char to use

	// Other reserved characters
	private static final char[] EXTRA =
	{ '$', '-', '_', '.', '+',
		'!', '\'', '(', ')', ',',
		'/', ':'
	};

	public FileUrl(String url) {
		super(url);
		if (host == null) {
			host = "";
		}

		if (url == null) {
			throw new IllegalArgumentException(
					"Url must not be null.");
		}

		if (url.indexOf("..") != -1 || url.indexOf("/./") != -1 ||
				url.endsWith("/.")) {
			throw new IllegalArgumentException(
					"Invalid URL parameter.");
		}

		if (!url.startsWith("//")) {
			throw new IllegalArgumentException(
					"Protocol must start with \"//\"");
		}

		if (path == null) {
			throw new IllegalArgumentException(
					"Malformed file URL.");
		}

		path = path.toLowerCase();

		// Searching from index 1 skips the leading slash: path "/c:/data/a.txt" gives delimiter 3,
		// root "c:/" and location "data/a.txt". Without a second slash both stay null and the
		// check below throws.
		int delimiter = path.indexOf(FILE_SEPARATOR, 1);
		if (delimiter >= 0) {
			this.root = path.substring(1, delimiter + 1);
			this.location = path.substring(delimiter + 1);
		}

		delimiter = url.lastIndexOf(FILE_SEPARATOR);
		try {
			// check if it is a directory ending with separator
			if (delimiter == (url.length() - 1)) {
				delimiter = url.lastIndexOf(FILE_SEPARATOR,
						url.length() - 2);
			}
			filename = url.substring(delimiter + 1);
		} catch (Exception e) {
			// ignore for safety
		}

		if (this.path == null || this.root == null ||
				this.location == null || this.filename == null ||
				root.length() < 1) {
			throw new IllegalArgumentException(
					"Malformed file location.");
		}

		// toString returns url with the scheme added, while param keeps the string as passed in.
		this.url = "file:" + url;
		this.param = url;

	}


	/**
	 * Same as decode, but also refuses an encoded '*'.
	 */
	public static String decodeFilter(String s) {
		return doDecode(s, true);
	}

	public static String decode(String s) {
		return doDecode(s, false);
	}


	private static String doDecode(String s, boolean isFilter) {
		try {
			char temp[];
			char[] ret;
			int count = 0;
			temp = s.toCharArray();
			// Decoding never lengthens the text, so this input-sized buffer is trimmed to count
			// afterwards.
			ret = new char[temp.length];
			for (int i = 0; i < temp.length; i++) {
				char tmp;
				if (temp[i] == '%') {
					// Each '%' consumes two hex digits: "a%20b" gives "a b". A truncated "%2" or a
					// non-hex pair throws, and the catch below turns every failure, including the
					// check here, into Malformed URL.
					int value =
						Integer.parseInt((temp[i + 1] + "") + temp[i + 2], 16);
					// Illegal: control characters, "." ":" "<" ">" "*"
					if (value < 0x20 || value == 0x7F ||
							(value == '.') ||
							(value == ':') ||
							(value == '<') ||
							(value == '>') ||
							(isFilter && (value == '*'))) {
						throw new IllegalArgumentException(
								"Malformed URL. No control chars allowed!");
					}
					tmp = (char) value;
					i += 2;

				} else {
					tmp = temp[i];
				}
				ret[count++] = tmp;
			}
			char ret2[] = new char[count];
			System.arraycopy(ret, 0, ret2, 0, count);
			return new String(ret2);

		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Malformed URL.");
		}

	}

	/**
	 * Percent-encodes every character of the input that is neither
	 * alphanumeric nor one of the reserved EXTRA characters.
	 *
	 * @param s input string
	 * @return encoded string
	 * @exception java.lang.IllegalArgumentException
	 */
	public static String encode(String s) {
		try {
			char temp[];
			temp = s.toCharArray();
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < temp.length; i++) {
				char tmp = temp[i];
				if (((tmp >= '0') && (tmp <= '9')) || ((tmp >= 'A') && (tmp <= 'Z')) || ((tmp >= 'a') && (tmp <= 'z')) || (nonExtra(tmp) == false)) {
					result.append(tmp);


				} else {
					byte[] bytes = String.valueOf(tmp).getBytes();
					if (bytes != null) {
						// OR-ing with 0x100 below forces three hex digits, so substring(1) keeps a
						// leading zero: 0x09 becomes "109", then "09".
						result.append('%');
						// Two hex digits in lower case, e.g. ' ' becomes "%20" and a tab "%09".
						result.append(Integer.toHexString(0x100 | (bytes[0] & 0xFF)).substring(1));
					}
				}
			}
			return result.toString();

		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Malformed URL.");
		}

	}

	/* returns false if the character is one of the reserved EXTRA characters
    */
	private static boolean nonExtra(char c) {
		for (int i = 0; i < EXTRA.length; i++) {
			if (c == EXTRA[i]) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return this.url;
	}
}
