/* Stand-in for the web platform's user type. */
package com.melvitix.pe.core;

public interface User {
	String getUniqueId();
}
