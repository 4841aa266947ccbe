/*
 * Builds the related-menu links for the current transaction from its RelatedMenu rule. The rule
 * holds items separated by ';', each of the form "name,target[,paramsExpr]". Each item becomes a
 * map with MenuName and either OnClick or Action.
 */
package com.melvitix.uibs.tag.listresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatedMenuListResolver implements ListResolver {

	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	/**
	 * A single OGNL evaluator is shared by all instances.
	 */
	private static Expr expr = new OgnlExpr();

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public List getList(Context context, Object inputData, Object extra,
			String defaultRuleDef) {
		IbsUser user = (IbsUser) context.getUser();
		// The rule is used directly, so each transaction shown with this resolver needs a
		// RelatedMenu rule.
		BankSysRule relatedMenuRule = cachedBankRuleAttribute.getResource(user,
				"RelatedMenu", context.getTransactionId());
		String ruleDef = relatedMenuRule.getRuleDef();
		String items[] = ruleDef.split(";");
		List result = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			// Each item needs at least a name and a non-empty target, or indexing fails.
			String subItems[] = items[i].split(",");
			Map map = new HashMap();
			map.put("MenuName", subItems[0]);
			// A '#' prefix marks script rather than a URL, e.g. "Back,#history.back()" gives
			// OnClick "history.back()".
			if (subItems[1].charAt(0) == '#') {
				map.put("OnClick", subItems[1].substring(1));
			} else if (subItems.length >= 3 && subItems[2].length() > 0) {
				// The third field is an OGNL expression evaluated against the request data map;
				// its value becomes the query string, as in "detail.do?<value>".
				String params = (String) expr.getValue(subItems[2], context
						.getDataMap(), context);
				map.put("Action", subItems[1] + "?" + params);
			} else {
				map.put("Action", subItems[1]);
			}
			result.add(map);
		}
		return result;
	}

}
