/* Stand-in for the web platform's role pool: roles by name, each implying the roles listed below it. */
package com.melvitix.pe.accesscontrol.rc.support;

import com.melvitix.pe.core.Role;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RolePool {
	private final Map roles = new HashMap();

	/** Role name to the comma list of the roles it directly implies, e.g. {"Admin": "Query,Pay"}. */
	public void setRoleTree(Map roleTree) {
		for (Iterator it = roleTree.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Role role = role((String) entry.getKey());
			String[] children = ((String) entry.getValue()).split(",");
			for (int i = 0; i < children.length; i++) {
				if (children[i].trim().length() > 0) {
					role.addChild(role(children[i].trim()));
				}
			}
		}
	}

	private Role role(String name) {
		Role role = (Role) roles.get(name);
		if (role == null) {
			role = new Role(name);
			roles.put(name, role);
		}
		return role;
	}

	/** Throws IllegalArgumentException for a role that is not defined. */
	public Role getRole(String name) {
		Role role = (Role) roles.get(name);
		if (role == null) {
			throw new IllegalArgumentException("undefined role: " + name);
		}
		return role;
	}

	/** Two roles are related when one implies the other. */
	public static boolean isRelated(Role role, Role other) {
		return role.implies(other) || other.implies(role);
	}
}
