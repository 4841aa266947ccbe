/* Stand-in for the web platform's record of a user's failed logins. */
package com.melvitix.pe.accesscontrol.lc;

import com.melvitix.pe.accesscontrol.ResourceItem;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.User;

public interface UserRegistryItem extends ResourceItem {
	void setCounter(int counter);

	int getCounter();

	void setAccessDate(long accessDate);

	void setUser(User user);

	void setClientInfo(ClientInfo clientInfo);
}
