/* Stand-in for the web platform's failed-login record: combining adds the counts and keeps the later attempt. */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.ResourceItem;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.User;

public class UserRegistryItemImpl implements UserRegistryItem {
	private int counter;
	private long accessDate;
	private User user;
	private ClientInfo clientInfo;

	public void combine(ResourceItem item) {
		UserRegistryItemImpl later = (UserRegistryItemImpl) item;
		counter += later.counter;
		accessDate = later.accessDate;
		clientInfo = later.clientInfo;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getCounter() {
		return counter;
	}

	public void setAccessDate(long accessDate) {
		this.accessDate = accessDate;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
}
