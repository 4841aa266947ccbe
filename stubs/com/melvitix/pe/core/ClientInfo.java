/* Stand-in for the web platform's client information: the channel and the remote address of a request. */
package com.melvitix.pe.core;

import java.io.Serializable;

public class ClientInfo implements Serializable {
	private final String channelId;
	private final String remoteAddr;

	public ClientInfo(String channelId, String remoteAddr) {
		this.channelId = channelId;
		this.remoteAddr = remoteAddr;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getChannelId() {
		return channelId;
	}
}
