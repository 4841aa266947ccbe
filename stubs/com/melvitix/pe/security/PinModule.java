/* Stand-in for the web platform's password encryption contract. */
package com.melvitix.pe.security;

import com.melvitix.pe.core.PeException;

public interface PinModule {
	String encrypt(String salt, String password) throws PeException;
}
