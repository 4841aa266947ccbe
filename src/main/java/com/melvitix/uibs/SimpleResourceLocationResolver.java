/*
 * Returns the injected Resource array as it is, or null when none was set.
 */
package com.melvitix.uibs;

import org.springframework.core.io.Resource;

/**
 * 以配置给出资源路径的解析器.
 */
public class SimpleResourceLocationResolver implements ResourceLocationResolver {

	private Resource[] locations;

	public Resource[] getLocations() {
		return locations;
	}

	public void setLocations(Resource[] locations) {
		this.locations = locations;
	}
}
