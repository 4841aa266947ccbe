/* Stand-in for the web platform's handset capability profile. */
package com.melvitix.pe.channel.http;

import java.io.Serializable;

public class UAProfileImpl implements UAProfile, Serializable {
	private final String url;
	private final boolean enabled;
	private int bitsPerPixel;
	private boolean colorCapable;
	private boolean frameCapable;
	private boolean tableCapable;
	private boolean imageCapable;
	private boolean javaScriptEnabled;
	private String model;
	private int ratioX;
	private int ratioY;
	private int screenSizeCharX;
	private int screenSizeCharY;
	private int screenSizeX;
	private int screenSizeY;
	private int softKeysNumber;
	private boolean standardFontProportional;
	private String vendor;
	private String wapVersion;
	private String xhtmlVersion;

	public UAProfileImpl(String url, boolean enabled) {
		this.url = url;
		this.enabled = enabled;
	}

	public String getURL() {
		return url;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getVendor() {
		return vendor;
	}

	public String getModel() {
		return model;
	}

	public void setBitsPerPixel(int bitsPerPixel) {
		this.bitsPerPixel = bitsPerPixel;
	}

	public void setColorCapable(boolean colorCapable) {
		this.colorCapable = colorCapable;
	}

	public void setFrameCapable(boolean frameCapable) {
		this.frameCapable = frameCapable;
	}

	public void setTableCapable(boolean tableCapable) {
		this.tableCapable = tableCapable;
	}

	public void setImageCapable(boolean imageCapable) {
		this.imageCapable = imageCapable;
	}

	public void setJavaScriptEnabled(boolean javaScriptEnabled) {
		this.javaScriptEnabled = javaScriptEnabled;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRatioX(int ratioX) {
		this.ratioX = ratioX;
	}

	public void setRatioY(int ratioY) {
		this.ratioY = ratioY;
	}

	public void setScreenSizeCharX(int screenSizeCharX) {
		this.screenSizeCharX = screenSizeCharX;
	}

	public void setScreenSizeCharY(int screenSizeCharY) {
		this.screenSizeCharY = screenSizeCharY;
	}

	public void setScreenSizeX(int screenSizeX) {
		this.screenSizeX = screenSizeX;
	}

	public void setScreenSizeY(int screenSizeY) {
		this.screenSizeY = screenSizeY;
	}

	public void setSoftKeysNumber(int softKeysNumber) {
		this.softKeysNumber = softKeysNumber;
	}

	public void setStandardFontProportional(boolean standardFontProportional) {
		this.standardFontProportional = standardFontProportional;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setWAPVersion(String wapVersion) {
		this.wapVersion = wapVersion;
	}

	public void setXHTMLVersion(String xhtmlVersion) {
		this.xhtmlVersion = xhtmlVersion;
	}

	public String toString() {
		return url + " " + vendor + "." + model + (enabled ? " enabled" : "");
	}
}
