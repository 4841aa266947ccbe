/*
 * Decides whether a field filter switch is on for the current bank. It expands the rule id given
 * in extra, then looks up the FieldFilter rule for the logged-in user, or, when there is no user,
 * for the bank named by the BankId context value. It returns true only when the rule definition is
 * exactly "Y". A missing rule falls back to defaultRuleDef, and throws Sys_Rule_Not_Set when that
 * is null too.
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

public class CheckFieldFilter implements RuleCheck{
	
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool;
	private IJdbcTrsGroupRole rolePool;
	
	
	public CheckFieldFilter() {
		super();
	}

	public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public boolean check(Context context, Object inputData, Object extra, String defaultRuleDef){
		
		String ruleId = (String) extra;
		
		
		// extra must be non-empty. A leading '.' makes the id relative to the transaction, so
		// ".Amt" under transaction T01 becomes "T01.Amt". A leading ':' makes it relative to the
		// product, so ":Amt" whose transaction maps to product P1 becomes "P1.Amt".
		char indicator = ruleId.charAt(0);
		
		if(indicator == '.'){
			 ruleId = new StringBuffer(context.getTransactionId()).append(ruleId).toString();
		}else if(indicator == ':'){
			
			// Without a rolePool the ':'-prefixed id is looked up unchanged, colon included.
			if(rolePool != null){
				ruleId = new StringBuffer(rolePool.getProductIdByTrsCode(context.getTransactionId())).append('.').append(ruleId.substring(1)).toString();
			}
		}
		
		
		BankSysRule bankSysRule;
		IbsUser user = (IbsUser) context.getUser();
		if(user != null){
			bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "FieldFilter", ruleId);
			if(bankSysRule == null){
				if(defaultRuleDef != null){
					if(defaultRuleDef.equals("Y")){
						return true;
					}else{
						return false;
					}
				}
				throw new PeRuntimeException("Sys_Rule_Not_Set",new Object[]{user.getCif().getBankSeq(), "FieldFilter", ruleId});
			}else{
				String ruleDef = bankSysRule.getRuleDef();				
				if(ruleDef.equals("Y")){
					return true;
				}else{
					return false;
				}
					
			}
		}else{
			// With no user, the bank comes from the BankId value; a missing BankId or an unknown
			// bank throws before any rule lookup.
			String bankId = context.getString("BankId");
			if(bankId == null){
				throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[]{context.getTransactionId()});
			}
			Bank bank = cachedBankPool.getResource(bankId);
			if(bank == null){
				throw new PeRuntimeException("uibs.invalid_bankid", new Object[]{context.getTransactionId()});
			}
			String bankSeq = bank.getBankSeq().toString();
			bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "FieldFilter", ruleId);
			if(bankSysRule == null){
				if(defaultRuleDef != null){
					if(defaultRuleDef.equals("Y")){
						return true;
					}else{
						return false;
					}
				}
				throw new PeRuntimeException("Sys_Rule_Not_Set",new Object[]{bankSeq, "FieldFilter", ruleId});
			}
			else{
				String ruleDef = bankSysRule.getRuleDef();				
				if(ruleDef.equals("Y")){
					return true;
				}else{
					return false;
				}
			}
		}
	}

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}

	public void setRolePool(IJdbcTrsGroupRole rolePool) {
		this.rolePool = rolePool;
	}

}
