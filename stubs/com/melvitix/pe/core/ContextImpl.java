/* Stand-in for the web platform's context implementation: the data of one request, its user, client and session. */
package com.melvitix.pe.core;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class ContextImpl implements SessionUpdatableContext {
	private final String transactionId;
	private final Map dataMap = new HashMap();
	private final Date timestamp = new Date();
	private final ClientInfo clientInfo;
	private final Locale locale;
	private User user;
	private Object variable;
	private HttpSession session;

	public ContextImpl(String transactionId, ClientInfo clientInfo, Locale locale) {
		this.transactionId = transactionId;
		this.clientInfo = clientInfo;
		this.locale = locale;
	}

	public String getString(String name) {
		Object value = dataMap.get(name);
		return value == null ? null : value.toString();
	}

	public Object getData(String name) {
		return dataMap.get(name);
	}

	public void setData(String name, Object value) {
		dataMap.put(name, value);
	}

	public Map getDataMap() {
		return dataMap;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setVariable(Object variable) {
		this.variable = variable;
	}

	public Object getVariable() {
		return variable;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public void setSessionAttribute(String name, Object value) {
		if (session != null) {
			session.setAttribute(name, value);
		}
	}
}
