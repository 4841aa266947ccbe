/* Stand-in for the web platform's user manager contract. */
package com.melvitix.pe.core;

public interface UserManager {
	User getUser(Context context) throws PeException;

	boolean authenticate(User user, Context context) throws PeException;

	void initUser(User user, Context context) throws PeException;
}
