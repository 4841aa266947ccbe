/* Stand-in for the web platform's role: a named role that implies itself and every role below it. */
package com.melvitix.pe.core;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Role implements Serializable {
	private final String name;
	private final Set children = new HashSet();

	public Role(String name) {
		this.name = name;
	}

	public void addChild(Role child) {
		children.add(child);
	}

	public boolean implies(Role role) {
		if (this == role) {
			return true;
		}
		for (Iterator it = children.iterator(); it.hasNext();) {
			if (((Role) it.next()).implies(role)) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return name;
	}
}
