/* Stand-in for the web platform's handset capability profile. */
package com.melvitix.pe.channel.http;

public interface UAProfile {
	String getURL();

	boolean isEnabled();

	String getVendor();

	String getModel();
}
