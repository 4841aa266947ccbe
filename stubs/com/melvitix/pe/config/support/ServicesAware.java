/* Stand-in for the web platform's marker of beans that take the map of platform services. */
package com.melvitix.pe.config.support;

import java.util.Map;

public interface ServicesAware {
	void setServices(Map services);
}
