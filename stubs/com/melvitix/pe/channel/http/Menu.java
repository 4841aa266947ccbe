/* Stand-in for the web platform's menu node: a leaf has an action, a branch has child menus. */
package com.melvitix.pe.channel.http;

import java.util.List;

public class Menu {
	private String name;
	private String action;
	private List menus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public List getMenus() {
		return menus;
	}

	public void setMenus(List menus) {
		this.menus = menus;
	}
}
