/* Stand-in for the web platform's request context (com.melvitix.pe.core.Context): written from its callers here. */
package com.melvitix.pe.core;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public interface Context {
	String getString(String name);

	Object getData(String name);

	void setData(String name, Object value);

	Map getDataMap();

	User getUser();

	String getTransactionId();

	Date getTimestamp();

	ClientInfo getClientInfo();

	Locale getLocale();

	/** Holds one object for later steps of the same request, e.g. the delegate user manager. */
	void setVariable(Object variable);

	Object getVariable();
}
