/* Stand-in for the web platform's loaded WAP style sheet. */
package com.melvitix.pe.channel.http;

public class CSSResourceImpl implements CSSResource {
	private final String cssId;
	private final String cssPath;
	private final String cssContent;

	public CSSResourceImpl(String cssId, String cssPath, String cssContent) {
		this.cssId = cssId;
		this.cssPath = cssPath;
		this.cssContent = cssContent;
	}

	public String getCSSPath() {
		return cssPath;
	}

	public String getCSSContent() {
		return cssContent;
	}
}
