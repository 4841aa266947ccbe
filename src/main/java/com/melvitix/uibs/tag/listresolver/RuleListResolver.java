/*
 * Returns the comma-separated values of a TrsDef rule, named by extra, as a list. The rule is read
 * for the logged-in user's bank or, without a user, for the bank named by the context's BankId.
 * The split result is cached on the rule object. When no rule exists, defaultRuleDef is split
 * instead; if that is also null, the method throws.
 */
package com.melvitix.uibs.tag.listresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.Arrays;
import java.util.List;

public class RuleListResolver implements ListResolver {

	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool;
	
	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}
	
	public List getList(Context context, Object inputData, Object extra,
			String defaultRuleDef) {	
		IbsUser user = (IbsUser)context.getUser();
		BankSysRule bankSysRule;
		// Without a user, BankId must be present and name a known bank, or a PeRuntimeException is
		// thrown.
		if(user!=null){
			bankSysRule = cachedBankRuleAttribute
			.getResourceWithNull(user, "TrsDef", (String) extra);
		}else{
			String bankId = context.getString("BankId");
			if(bankId==null){
				throw new PeRuntimeException(
						"uibs.both_user_and_bankid_is_null",
						new Object[] { context.getTransactionId() });
			}
			Bank bank = cachedBankPool.getResource(bankId);
			if (bank == null) {
				throw new PeRuntimeException("uibs.invalid_bankid",
						new Object[] { context.getTransactionId() });
			}
			String bankSeq = bank.getBankSeq().toString();
			bankSysRule = cachedBankRuleAttribute
			.getResourceWithNull(bankSeq, "TrsDef", (String) extra);	
		}
		if(bankSysRule!=null){
			// The first call stores the split list on the rule, so later calls return that same
			// list instance. The list comes from Arrays.asList, so it is fixed-size and shared
			// across callers.
			Object cachedBean = bankSysRule.getCachedRuleBean();
			if (cachedBean != null) {
				return (List) cachedBean;
			} else {
				String ruleDef = bankSysRule.getRuleDef();
				// For example, "A,B,C" becomes [A, B, C].
				List result = Arrays.asList(ruleDef.split(","));
				bankSysRule.setCachedRuleBean(result);
				return result;
			}	
		}
		// The default list is rebuilt on each call and not cached.
		if (defaultRuleDef != null) {
			return Arrays.asList(defaultRuleDef.split(","));
		}
		throw new PeRuntimeException("Sys_Rule_Not_Set",
				new Object[] { "TrsDef", extra });
	}

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}
}
