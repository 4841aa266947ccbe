/* Stand-in for the web platform's entry of a resource list. */
package com.melvitix.pe.accesscontrol;

public interface ResourceItem {
	/** Folds a later entry for the same id into this one. */
	void combine(ResourceItem item);
}
