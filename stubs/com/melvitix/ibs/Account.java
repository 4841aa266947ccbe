/* Stand-in for the base banking product's account. */
package com.melvitix.ibs;

public interface Account {
	String getId();

	/** Whether the account pays with a pay code. */
	boolean isPaycodeEnabled();
}
