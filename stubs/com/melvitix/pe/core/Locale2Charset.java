/* Stand-in for the web platform's locale to charset table. */
package com.melvitix.pe.core;

import java.util.Locale;

public class Locale2Charset {
	/** Chinese pages are served in UTF-8 and English ones in ISO-8859-1; other locales have none. */
	public static String getCharset(Locale locale) {
		if (locale == null) {
			return null;
		}
		if ("zh".equals(locale.getLanguage())) {
			return "UTF-8";
		}
		if ("en".equals(locale.getLanguage())) {
			return "ISO-8859-1";
		}
		return null;
	}
}
