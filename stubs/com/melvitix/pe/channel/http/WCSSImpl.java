/* Stand-in for the web platform's WAP style choice. */
package com.melvitix.pe.channel.http;

import java.io.Serializable;

public class WCSSImpl implements WCSS, Serializable {
	private final String cssId;
	private final boolean external;

	public WCSSImpl(String cssId, boolean external) {
		this.cssId = cssId;
		this.external = external;
	}

	public String getCSSId() {
		return cssId;
	}

	public boolean isExternal() {
		return external;
	}

	public String toString() {
		return cssId + (external ? ",Y" : ",N");
	}
}
