/*
 * Tests whether input's string form is one of the comma-separated values in a TrsDef rule. The
 * rule id in extra is expanded as in the field filter checks. The rule is looked up for the user
 * or, when there is none, for the bank named by BankId. When no rule exists, the defaultRuleDef
 * list is used instead.
 */
package com.melvitix.uibs.tag.rulecheck;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.RuleCheck;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.HashSet;
import java.util.Set;

public class CheckRuleSet implements RuleCheck{

	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool;

	private IJdbcTrsGroupRole rolePool;

	public boolean check(Context context, Object input, Object extra, String defaultRuleDef) {

		String ruleId = (String) extra;

		// A leading '.' prefixes the transaction id, and a leading ':' swaps in the product id
		// when rolePool is set; other ids are used as given.
		char indicator = ruleId.charAt(0);
		if(indicator == '.'){
			ruleId = new StringBuffer(context.getTransactionId()).append(ruleId).toString();
		}else if(indicator == ':'){
			if(rolePool != null){
				ruleId = new StringBuffer(rolePool.getProductIdByTrsCode(context.getTransactionId())).append('.').append(ruleId.substring(1)).toString();
			}
		}

		BankSysRule bankSysRule;
		IbsUser user = (IbsUser) context.getUser();
		if(user != null){
			bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "TrsDef", ruleId);
		}else{
			String bankId = context.getString("BankId");
			if(bankId == null){
				throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[]{
						context.getTransactionId()
					});
			}
			Bank bank = cachedBankPool.getResource(bankId);
			if(bank == null){
				throw new PeRuntimeException("uibs.invalid_bankid", new Object[]{
						context.getTransactionId()
					});
			}

			String bankSeq = bank.getBankSeq().toString();
			bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "TrsDef", ruleId);
		}

		if(bankSysRule!=null){
			// The parsed set is stored on the rule itself, so the definition is split once and
			// later checks of the same cached rule reuse it.
			Set cachedBean=(Set) bankSysRule.getCachedRuleBean();
			if (cachedBean == null) {
				String ruleDef = bankSysRule.getRuleDef();
				cachedBean=new HashSet();

				// Values are not trimmed: a definition "A, B" holds "A" and " B", so input "B"
				// fails.
				String[] supportedTypeScript = ruleDef.split(",");
				for(int i = 0; i < supportedTypeScript.length; i ++){
					cachedBean.add(supportedTypeScript[i]);
				}
				
				bankSysRule.setCachedRuleBean(cachedBean);
			}
			return cachedBean.contains(input.toString());
		}else{
			// The fallback list is parsed again on every call and never cached; defaultRuleDef
			// must be non-null whenever no rule exists.
			Set set=new HashSet();
			String[] supportedTypeScript = defaultRuleDef.split(",");
			
			for(int i = 0; i < supportedTypeScript.length; i ++){
				set.add(supportedTypeScript[i]);
			}
			return set.contains(input.toString());
		}		
	}

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public void setRolePool(IJdbcTrsGroupRole rolePool) {
		this.rolePool = rolePool;
	}

}
