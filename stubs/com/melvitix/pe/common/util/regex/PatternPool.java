/* Stand-in for the web platform's pool of compiled regular expressions. */
package com.melvitix.pe.common.util.regex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PatternPool {
	private static final Map PATTERNS = new ConcurrentHashMap();

	public static Pattern getPattern(String regex) {
		Pattern pattern = (Pattern) PATTERNS.get(regex);
		if (pattern == null) {
			pattern = Pattern.compile(regex);
			PATTERNS.put(regex, pattern);
		}
		return pattern;
	}
}
