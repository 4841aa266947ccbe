/* Stand-in for the web platform's access token. */
package com.melvitix.pe.accesscontrol.token;

import java.io.Serializable;

public interface Token extends Serializable {
	String getUniqueId();

	long getAccessDate();
}
