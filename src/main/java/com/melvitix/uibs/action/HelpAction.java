/*
 * Picks the help page for a request from bank rules in the HelpDef group. The bank sequence comes
 * from the BankId parameter when present, otherwise from the logged-in user's customer record. The
 * Mode rule of that bank then chooses between showing content inline and redirecting to a help
 * URL, and both results are set on the context.
 */
package com.melvitix.uibs.action;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

public class HelpAction implements Action, Executable {
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool; 
	public void execute(Context context) throws PeException {
		String bankSeq=null;
		IbsUser user = (IbsUser)context.getUser();
		String bankId=context.getString("BankId");
		// BankId takes precedence over the user; an unknown BankId fails rather than falling back
		// to the user.
		if(bankId!=null){
			Bank bank=cachedBankPool.getResource(bankId);
			if(bank==null){
				throw new PeRuntimeException("uibs.invalid_bank_id");
			}else{
				bankSeq=String.valueOf(bank.getBankSeq());
			}
		}else{//从用户信息里取
			if(user==null){
				throw new PeRuntimeException("uibs.both_user_and_bankid_is_null");
			}else{
				bankSeq=user.getCif().getBankSeq().toString();
			}
		}
		BankSysRule helpModeRule=cachedBankRuleAttribute.getResource(bankSeq, "HelpDef", "Mode");
		String helpMode=helpModeRule.getRuleDef();
		String pageNo=context.getString("PageNo");
		// In mode D the view target is the trimmed script of the Mode rule itself, and the page
		// rule supplies only the HelpContent text.
		if(helpMode.equals("D")){//如果是直接显示内容
			String helpURL=helpModeRule.getRuleScript().trim();
			context.setData("_dynamicViewReferer", helpURL);
			// Lookup order is the PageNo rule, then the default rule; e.g. PageNo P7 with no rule
			// for P7 uses default, and a null PageNo goes straight to default.
			if(pageNo!=null){
				BankSysRule helpContentRule=cachedBankRuleAttribute.getResourceWithNull(bankSeq, "HelpDef", pageNo);
				if(helpContentRule!=null){
					String helpContent=helpContentRule.getRuleScript();
					context.setData("HelpContent",helpContent);
					return;
				}
			}
			BankSysRule helpContentRule=cachedBankRuleAttribute.getResourceWithNull(bankSeq, "HelpDef", "default");
			if(helpContentRule!=null){
				String helpContent=helpContentRule.getRuleScript();
				context.setData("HelpContent",helpContent);
				return;
			}
			// Reached only when neither the page rule nor the default rule exists; pageNo is
			// passed as the message argument and may be null.
			throw new PeRuntimeException("uibs.pls_define_help_rule",new Object[]{pageNo});
		}else{//超链接方式的
			if(pageNo!=null){
				BankSysRule helpUrlRule=cachedBankRuleAttribute.getResourceWithNull(bankSeq, "HelpDef", pageNo);
				if(helpUrlRule!=null){
					// In link mode the URL comes from the rule definition, not its script.
					String helpURL=helpUrlRule.getRuleDef().trim();
					context.setData("_dynamicViewReferer", helpURL);
					return;
				}
			}
			BankSysRule helpUrlRule=cachedBankRuleAttribute.getResourceWithNull(bankSeq, "HelpDef", "default");
			if(helpUrlRule!=null){
				String helpURL=helpUrlRule.getRuleDef().trim();
				context.setData("_dynamicViewReferer", helpURL);
				return;
			}
			throw new PeRuntimeException("uibs.pls_define_help_rule",new Object[]{pageNo});
		}
	}
	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}
	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}
}
