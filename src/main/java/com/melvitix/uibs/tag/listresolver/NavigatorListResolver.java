/*
 * Finds the menu path that leads to the current transaction. getList walks the whole
 * MenuTreeDef/Menu rule tree from "root" with no role filtering. For each leaf, it records the
 * product id of the leaf's action against the list of menu names below root. It then returns the
 * entry for the current transaction's product id, or null if none. The path map is rebuilt on
 * every call.
 */
package com.melvitix.uibs.tag.listresolver;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NavigatorListResolver implements ListResolver {

	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private IJdbcTrsGroupRole rolePool;
	protected Log log = LogFactory.getLog(getClass());

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public List getList(Context context, Object inputData, Object extra,
			String defaultRuleDef) {
		IbsUser user = (IbsUser) context.getUser();
		Map treeMap = cachedBankRuleAttribute.getResource(user, "MenuTreeDef");
		Map menuMap = cachedBankRuleAttribute.getResource(user, "Menu");
		Map actionMap = new HashMap();
		// The full tree is traversed on each call before the single lookup.
		resolveMenu(null, "root", treeMap, menuMap, actionMap);
		String action = context.getTransactionId();
		// Unlike the other resolvers, there is no fallback to the transaction id when no product
		// id is found.
		String productId = rolePool.getProductIdByTrsCode(action);
		return (List) actionMap.get(productId);
	}

	private void resolveMenu(String path, String name, Map treeMap, Map menuMap,
			Map actionMap) {
		// path accumulates dot-joined names starting with "root", e.g. "root.Pay.Transfer".
		if (path == null) {
			path = name;
		} else {
			path = path + "." + name;
		}
		BankSysRule menuRule = (BankSysRule) menuMap.get(name);
		if (menuRule != null) {
			String[] defs = menuRule.getRuleDef().split(",");
			BankSysRule treeMenuRule = (BankSysRule) treeMap.get(name);
			if (treeMenuRule == null) {
				// The text after the action's last dot is cut before the product lookup, e.g.
				// "Transfer.do" becomes "Transfer"; an action without a dot throws, a leaf
				// without an action is skipped.
				if (defs.length < 2) {
					log.warn("pls_config_menu_action: " + name);
					return;
				}
				String trsCode = defs[1];
				trsCode = trsCode.substring(0, trsCode.lastIndexOf('.'));
				// Strips the leading "root." so "root.Pay.Transfer" becomes the list ["Pay",
				// "Transfer"].
				path = path.substring(path.indexOf('.') + 1);
				String productId = rolePool.getProductIdByTrsCode(trsCode);
				// When two leaves map to the same product, the leaf visited later overwrites the
				// earlier path.
				actionMap.put(productId, Arrays.asList(path.split("\\.")));
			} else {
				// Branches recurse in listed order; a blank tree definition adds nothing.
				String ruleDef = treeMenuRule.getRuleDef().trim();
				if (ruleDef.length() > 0) {
					String subMenu[] = ruleDef.split(",");
					for (int i = 0; i < subMenu.length; i++) {
						resolveMenu(path, subMenu[i], treeMap, menuMap,
								actionMap);
					}
				}
			}
		} else {
			// A name missing from the Menu map is logged, and its whole subtree is skipped.
			log.warn("pls_config_menu_in_rule: " + name);
		}
	}

	public void setRolePool(IJdbcTrsGroupRole rolePool) {
		this.rolePool = rolePool;
	}

}
