/* Stand-in for the web platform's WAP style choice: a style id, linked (external) or inlined. */
package com.melvitix.pe.channel.http;

public interface WCSS {
	String getCSSId();

	boolean isExternal();
}
