/* Stand-in for the base banking product's account: the account number. */
package com.melvitix.ibs;

import java.io.Serializable;

public abstract class AccountImpl implements Account, Serializable {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
