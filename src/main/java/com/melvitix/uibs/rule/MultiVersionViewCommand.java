/*
 * Points a transaction to a bank-specific view. It finds the bank sequence and reads the bank's
 * MultiViewVersion rule for the transaction id. For any version other than D, it reads the
 * MultiViewURL system rule keyed by transaction id plus version, and stores its trimmed definition
 * in the context as _dynamicViewReferer. Both collaborators must be injected before execute runs.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 多视图, 根据银行为交易配置的版本, 动态的引导到不同的交易视图
 * 
 */
public class MultiVersionViewCommand implements Command {
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool;
	protected Log log = LogFactory.getLog(getClass());
	
	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}
	
	public boolean execute(Context context, Map args) throws PeException {
		String bankSeq=null;
		// A non-blank BankId in the context takes precedence. Otherwise the logged-in user's bank
		// is used, and with neither the command throws.
		String bankId=context.getString("BankId");
		if(bankId!=null&&bankId.trim().length()>0) {
			Bank bank=cachedBankPool.getResource(bankId);
			// An unknown bank id ends the command without choosing a view.
			if(bank==null) return false;
			bankSeq=String.valueOf(bank.getBankSeq());
		} else {
			IbsUser user=(IbsUser)context.getUser();
			if(user==null)
				throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context.getTransactionId() });
			bankSeq=user.getCif().getBankSeq().toString();
		}
		
		BankSysRule bs=cachedBankRuleAttribute.getResourceWithNull(bankSeq,"MultiViewVersion",context.getTransactionId());
		if(bs==null) return false;
		String version=bs.getRuleDef();
		// Version D keeps the default view.
		if(version.equals("D")) return false;
		// Transaction Transfer with version 2 gives the lookup key Transfer.2.
		String localId=new StringBuffer(context.getTransactionId()).append(".").append(version).toString();
		bs=cachedBankRuleAttribute.getSysResource("MultiViewURL",localId);
		String uri=bs.getRuleDef().trim();
		// An empty or blank URL definition leaves the default view in place.
		if(uri.length()>0) {
			context.setData("_dynamicViewReferer",uri);
		}
		// Every non-throwing path returns false, including the one that set a view URL.
		return false;
	}
	
	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool=cachedBankPool;
	}
}
