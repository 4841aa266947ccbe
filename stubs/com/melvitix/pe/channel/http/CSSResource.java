/* Stand-in for the web platform's loaded WAP style sheet. */
package com.melvitix.pe.channel.http;

public interface CSSResource {
	String getCSSPath();

	String getCSSContent();
}
