/*
 * Returns true only when the bank's FieldFilter rule RelatedMenu is "Y" and the current
 * transaction has a RelatedMenu rule with a non-blank definition. inputData, extra and
 * defaultRuleDef are not used.
 */
package com.melvitix.uibs.tag.rulecheck;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.RuleCheck;
import com.melvitix.pe.core.Context;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

public class CheckRelatedMenu implements RuleCheck{

	private ICachedBankRuleAttribute cachedBankRuleAttribute;


	public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}


	public boolean check(Context context, Object inputData, Object extra, String defaultRuleDef) {

		IbsUser user = (IbsUser) context.getUser();
		BankSysRule bankSysRule =  cachedBankRuleAttribute.getResource(user, "FieldFilter", "RelatedMenu");
		String ruleDef = bankSysRule.getRuleDef();			 
		
		if(ruleDef.equals("Y")){
			
			//如果开启相关菜单，则查看当前交易所具有的相关菜单。
			
			try{
				bankSysRule = cachedBankRuleAttribute.getResource(user, "RelatedMenu", context.getTransactionId());
				String relatedMenuDef=bankSysRule.getRuleDef();
				
				if(relatedMenuDef.trim().length() <=0) return false;
				
				return true;
			}catch(Exception e){
				return false;
			}
		
		}else{
			return false;
		}		
		
	}

}
