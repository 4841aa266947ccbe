/* Stand-in for the web platform's client information of a handset: its profile, vendor extras and style. */
package com.melvitix.pe.channel.http;

import com.melvitix.pe.core.ClientInfo;

import java.util.Map;

public class WAPClientInfo extends ClientInfo {
	private final UAProfile uaProfile;
	private final Map extraVendorInfo;
	private WCSS wcss;

	public WAPClientInfo(String channelId, String remoteAddr, UAProfile uaProfile, Map extraVendorInfo) {
		super(channelId, remoteAddr);
		this.uaProfile = uaProfile;
		this.extraVendorInfo = extraVendorInfo;
	}

	public UAProfile getUAProfile() {
		return uaProfile;
	}

	public Map getExtraVendorInfo() {
		return extraVendorInfo;
	}

	public WCSS getWCSS() {
		return wcss;
	}

	public void setWCSS(WCSS wcss) {
		this.wcss = wcss;
	}
}
