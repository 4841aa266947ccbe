/*
 * Compares a bank rule definition with an expected value. inputData names the rule as type.id,
 * extra holds the value to match, and defaultRuleDef stands in when no rule is found.
 */
package com.melvitix.uibs.tag.rulecheck;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.RuleCheck;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

public class SimpleCheck implements RuleCheck {
	
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool;
	
	public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public boolean check(Context context, Object inputData, Object extra, String defaultRuleDef){
		
		String qRuleId = (String) inputData;
		String condition = (String) extra;
		
		// The type ends at the first '.', so "TrsDef.Limit.Max" gives type "TrsDef" and id
		// "Limit.Max". No dot or a leading dot (offset -1 or 0) throws Invalid_Parameter.
		int offset = qRuleId.indexOf('.');
		if ( offset <= 0 ){
			throw new PeRuntimeException("Invalid_Parameter",new Object[]{inputData,extra,defaultRuleDef});
		}
		

		String ruleType = qRuleId.substring(0,offset);
		String ruleId = qRuleId.substring(offset+1);
		
		BankSysRule bankSysRule;
		IbsUser user = (IbsUser) context.getUser();
		if(user != null){
			bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, ruleType, ruleId);
		}else{
			String bankId = context.getString("BankId");
			if(bankId == null){
				throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[]{context.getTransactionId()});
			}
			Bank bank = cachedBankPool.getResource(bankId);
			if(bank == null){
				throw new PeRuntimeException("uibs.invalid_bankid", new Object[]{context.getTransactionId()});
			}
			String bankSeq = bank.getBankSeq().toString();
			// Without a user, the lookup uses the FieldFilter type with the parsed id, whatever
			// type inputData named.
			bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "FieldFilter", ruleId);
		}
		String ruleDef = defaultRuleDef;
		if(bankSysRule != null){
			ruleDef = bankSysRule.getRuleDef();
		}
		// Reached only when the rule is missing and no default was given.
		if(ruleDef == null){
			throw new PeRuntimeException("Sys_Rule_Not_Set",new Object[]{"FieldFilter", ruleId});
		}
		// The comparison is exact and case-sensitive, with no trimming.
		if(ruleDef.equals(condition))
		{
			return true;
		}else
		{
			return false;
		}
	}

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
		
	}
}
