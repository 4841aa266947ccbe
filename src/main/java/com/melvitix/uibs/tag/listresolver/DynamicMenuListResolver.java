/*
 * Builds the menu the current user may see from two cached rule maps and flattens it for display.
 * MenuTreeDef maps a node name to its comma-separated children, and Menu maps a name to
 * "role,action". resolveMenu builds a Menu tree recursively, dropping nodes the user's role does
 * not allow and branches left with no visible children. getList then turns the tree into maps with
 * parent, name, leaf and, for leaves, action. The layout depends on the menu type passed as extra:
 * Tree, MultiLevel, TopLevel, SingleLevel or "SubTree.<name>"; any other type returns null.
 */
package com.melvitix.uibs.tag.listresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.accesscontrol.rc.support.RolePool;
import com.melvitix.pe.channel.http.Menu;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Role;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynamicMenuListResolver implements ListResolver {

	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private RolePool rolePool;
	protected Log log = LogFactory.getLog(getClass());

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public List getList(Context context, Object inputData, Object extra,
			String defaultRuleDef) {
		IbsUser user = (IbsUser) context.getUser();
		// Both rule maps are fetched for the user's bank on every call; nothing is cached in this
		// resolver.
		Map treeMap = cachedBankRuleAttribute.getResource(user,
				"MenuTreeDef");
		Map menuMap = cachedBankRuleAttribute.getResource(user, "Menu");
		String menuType = (String) extra;

		// SingleLevel resolves inputData as given, with no root fallback and no error logging, and
		// returns null rather than an empty list when nothing is visible.
		if (menuType != null && menuType.equals("SingleLevel")) {
			Menu menu = resolveMenu((String) inputData, treeMap, menuMap, user
					.getRole(), true);
			return menu == null ? null : resolveSingleLevelMenuItem(menu);
		}

		Menu menu = null;
		// Missing, non-string or blank input starts the menu at the node named "root".
		if (inputData instanceof String && ((String) inputData).trim().length() > 0) {
			menu = resolveMenu((String) inputData, treeMap, menuMap, user.getRole(), true);
		}else{
			menu = resolveMenu("root", treeMap, menuMap, user.getRole(), true);
		}
		
		if(menu == null){
			StringBuilder sb = new StringBuilder("menu is null. input:")
			.append(inputData);
			sb.append("treeMap:").append(treeMap);
			sb.append("menuMap:").append(menuMap);
			if(user != null){
				sb.append("userrole:").append(user.getRole());
			}else{
				sb.append("userrole:").append("user is null");
			}
			log.error(sb.toString());
		}

		// Tree, MultiLevel and SubTree return an empty list when the menu is null, while TopLevel
		// returns null.
		if (menuType == null || menuType.equals("Tree")) {
			List result = new ArrayList();
			if (menu != null) {
				resolveTreeMenuItem(result, menu);
			}
			return result;
		} else if (menuType.equals("MultiLevel")) {
			List result = new ArrayList();
			if (menu != null) {
				resolveMultiLevelMenuItem(result, menu, 1);
			}
			return result;
		} else if (menuType.equals("TopLevel")) {
			return menu == null ? null : resolveTopLevelMenuItem(menu);
		}else if (menuType.startsWith("SubTree.")) {
			// For example, "SubTree.Payments" searches below the resolved menu for a node named
			// "Payments" and flattens only that branch.
			Menu subMenu = menu == null ? null : searchMenuItem(menu,menuType.substring("SubTree.".length()));
			List result = new ArrayList();
			if (subMenu != null) {
				resolveTreeMenuItem(result, subMenu);
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Checks all direct children by name before recursing, then searches each child branch
	 * depth-first in list order. The starting menu itself is never matched, and null is returned
	 * when no node has the name.
	 */
	private Menu searchMenuItem(Menu menu, String menuName){
		List menus = menu.getMenus();
		if (menus != null) {
			for (Iterator it = menus.iterator(); it.hasNext();) {
				Menu subMenu = (Menu) it.next();
				if(subMenu.getName().equals(menuName)){
					return subMenu;
				}
			}
			for (Iterator it = menus.iterator(); it.hasNext();) {
				Menu subMenu = (Menu) it.next();
				if(subMenu.getMenus() != null){
					Menu searchedMenu = searchMenuItem(subMenu,menuName);
					if(searchedMenu != null){
						return searchedMenu;
					}
				}
			}
		}
		return null;
		
	}

	/**
	 * Pre-order flattening: each child's row is added before its descendants', so a parent row
	 * always precedes its children. Leaves carry their action and leaf "true"; branches carry only
	 * leaf "false".
	 */
	private void resolveTreeMenuItem(List result, Menu menu) {
		List menus = menu.getMenus();
		if (menus != null) {
			for (Iterator it = menus.iterator(); it.hasNext();) {
				Menu subMenu = (Menu) it.next();
				Map dataMap = new HashMap();
				result.add(dataMap);
				dataMap.put("parent", menu.getName());
				dataMap.put("name", subMenu.getName());
				if (subMenu.getMenus() == null) {
					dataMap.put("action", subMenu.getAction());
					dataMap.put("leaf", "true");
				} else {
					dataMap.put("leaf", "false");
					resolveTreeMenuItem(result, subMenu);
				}
			}
		}
	}

	/**
	 * Produces the same one-level rows as resolveSingleLevelMenuItem: direct children only, with
	 * no recursion.
	 */
	private List resolveTopLevelMenuItem(Menu menu) {
		List menus = menu.getMenus();
		List currentLevelList = new ArrayList();
		if (menus != null) {
			for (Iterator it = menus.iterator(); it.hasNext();) {
				Menu subMenu = (Menu) it.next();
				Map dataMap = new HashMap();
				currentLevelList.add(dataMap);
				dataMap.put("parent", menu.getName());
				dataMap.put("name", subMenu.getName());
				if (subMenu.getMenus() == null) {
					dataMap.put("action", subMenu.getAction());
					dataMap.put("leaf", "true");
				} else {
					dataMap.put("leaf", "false");
				}
			}
		}
		return currentLevelList;
	}

	/**
	 * result holds one list per depth, where level 1 is the start menu's children. Depth grows by
	 * one per call, so a new list is appended exactly when a level is first reached. For
	 * root→A→A1, result becomes [[A], [A1]].
	 */
	private void resolveMultiLevelMenuItem(List result, Menu menu, int level) {
		List menus = menu.getMenus();
		List currentLevelList;
		if (result.size() < level) {
			currentLevelList = new ArrayList();
			result.add(currentLevelList);
		} else {
			currentLevelList = (List) result.get(level - 1);
		}
		if (menus != null) {
			for (Iterator it = menus.iterator(); it.hasNext();) {
				Menu subMenu = (Menu) it.next();
				Map dataMap = new HashMap();
				currentLevelList.add(dataMap);
				dataMap.put("parent", menu.getName());
				dataMap.put("name", subMenu.getName());
				if (subMenu.getMenus() == null) {
					dataMap.put("action", subMenu.getAction());
					dataMap.put("leaf", "true");
				} else {
					dataMap.put("leaf", "false");
					resolveMultiLevelMenuItem(result, subMenu, level + 1);
				}
			}
		}
	}

	private Menu resolveMenu(String name, Map treeMap, Map menuMap,
			Role userRole, boolean skipEmptyMenu) {
		// A name with no MenuTreeDef entry is treated as a leaf.
		BankSysRule treeMenuRule = (BankSysRule) treeMap.get(name);
		boolean leaf = false;
		if (treeMenuRule == null) {
			leaf = true;
		}
		BankSysRule menuRule = (BankSysRule) menuMap.get(name);
		if (menuRule != null) {
			// The first field is the required role name; an empty first field skips the role
			// check. For example, "R1,pay.do" checks role R1 and, for a leaf, uses action
			// "pay.do".
			String[] defs = menuRule.getRuleDef().split(",");
			if (defs.length > 0 && defs[0].length() > 0) {
				try {
					Role role = rolePool.getRole(defs[0]);
					// A leaf requires the user's role to imply the configured role, while a branch
					// is checked with RolePool.isRelated instead.
					if(leaf){
						if (!userRole.implies(role)) {
							return null;
						}
					}else{
						if (!RolePool.isRelated(role, userRole)) {
							return null;
						}
					}
				} catch (Exception e) {
					// Any failure while looking up or checking the role hides the node rather than
					// failing the whole menu.
					log.warn("pls_config_role: " + defs[0],e);
					return null;
				}
			}
			// A leaf's Menu rule needs a second field, the action; a leaf without one is skipped.
			if (treeMenuRule == null) {
				if (defs.length < 2) {
					log.warn("pls_config_menu_action: " + name);
					return null;
				}
				Menu menu = new Menu();
				menu.setName(name);
				menu.setAction(defs[1]);
				return menu;
			} else {
				// Children are resolved in listed order, and children that resolve to null are
				// dropped.
				String ruleDef = treeMenuRule.getRuleDef().trim();
				if (ruleDef.length() > 0) {
					List children = new ArrayList();
					String subMenu[] = ruleDef.split(",");
					for (int i = 0; i < subMenu.length; i++) {
						Menu child = resolveMenu(subMenu[i], treeMap, menuMap,
								userRole, skipEmptyMenu);
						if (child != null) {
							children.add(child);
						}
					}
					// Every call in this class passes skipEmptyMenu as true, so a branch with no
					// visible children returns null. This prunes empty branches upward through the
					// tree.
					if (!skipEmptyMenu || !children.isEmpty()) {
						Menu menu = new Menu();
						menu.setName(name);
						menu.setMenus(children);
						return menu;
					}
				}
				return null;
			}
		} else {
			// A name missing from the Menu map is hidden even if it has a tree definition.
			log.warn("pls_config_menu_in_rule: " + name);
			return null;
		}
	}

	private List resolveSingleLevelMenuItem(Menu menu) {
		List menus = menu.getMenus();
		List result = new ArrayList();
		if (menus != null) {
			for (Iterator it = menus.iterator(); it.hasNext();) {
				Menu subMenu = (Menu) it.next();
				Map dataMap = new HashMap();
				result.add(dataMap);
				dataMap.put("parent", menu.getName());
				dataMap.put("name", subMenu.getName());
				if (subMenu.getMenus() == null) {
					dataMap.put("action", subMenu.getAction());
					dataMap.put("leaf", "true");
				} else {
					dataMap.put("leaf", "false");
				}
			}
		}
		return result;
	}

	public void setRolePool(RolePool rolePool) {
		this.rolePool = rolePool;
	}

}
