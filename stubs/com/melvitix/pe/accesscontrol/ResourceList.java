/* Stand-in for the web platform's resource list: entries by id, a second entry under one id combined into the first. */
package com.melvitix.pe.accesscontrol;

import java.util.HashMap;
import java.util.Map;

public class ResourceList {
	private final Map items = new HashMap();

	public synchronized void add(String id, ResourceItem item) {
		ResourceItem existing = (ResourceItem) items.get(id);
		if (existing == null) {
			items.put(id, item);
		} else {
			existing.combine(item);
		}
	}

	public synchronized ResourceItem get(String id) {
		return (ResourceItem) items.get(id);
	}
}
