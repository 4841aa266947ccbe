/* Stand-in for the base banking product's handset detection contract. */
package com.melvitix.ibs.wap;

import com.melvitix.pe.channel.http.UAProfile;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.core.Context;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WAPProvider {
	/** The UA profile URL of a handset, null for other clients. */
	String checkWapClient(HttpServletRequest request);

	UAProfile resolveUAProfile(String profile, HttpServletRequest request);

	/** Profiles by URL. */
	Map loadUAProfiles();

	void changeWCSS(Context context, WCSS wcss);

	WCSS resolveCSSId(UAProfile profile, Map extraInfo, HttpServletRequest request, HttpServletResponse response,
			Locale locale);
}
