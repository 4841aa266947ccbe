/*
 * Resolves which account-access-control bean supplies the account list for a given account field
 * in the current transaction, and supplies per-field option parameters. Both public methods map
 * the transaction id to a product id, falling back to the transaction id itself, and use the
 * user's bank sequence to select bank-specific rules. getList tries a product-specific rule, then
 * a field-wide rule, then the constructor's built-in defaults. It then fetches the named bean from
 * the Spring application context and delegates to it.
 */
package com.melvitix.uibs.tag.listresolver;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.channel.http.tag.OptionParamsResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.AcAccessControl;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ApplicationObjectSupport;

public class AcAccessControlListResolver extends ApplicationObjectSupport
		implements ListResolver, OptionParamsResolver {
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private IJdbcTrsGroupRole rolePool;

	/**
	 * Keyed the same way as the field-wide rule id ("<field>.BeanId"); consulted only when neither
	 * bank rule exists.
	 */
	private Map defaultBeanIdMap = new HashMap();

	public AcAccessControlListResolver() {
		defaultBeanIdMap.put("AcNo.BeanId", "SimpleQueryAcAccessControl");
		defaultBeanIdMap.put("PayerAcNo.BeanId",
				"SimplePayerAcAccessControl");
		defaultBeanIdMap.put("PayeeAcNo.BeanId",
				"SimplePayeeAcAccessControl");
	}

	public List getList(Context context, Object input, Object extra,
			String defaultRuleDef) {
		IbsUser user = (IbsUser) context.getUser();
		String trsCode = context.getTransactionId();
		String productId = rolePool.getProductIdByTrsCode(trsCode);
		if (productId == null) {
			productId = trsCode;
		}

		// Assumes a logged-in user with a customer record; the bank sequence selects which bank's
		// rules are read.
		String bankSeq = user.getCif().getBankSeq().toString();

		String acNoFieldName = (String) input;

		// For example, product "Transfer" and input "PayerAcNo" give the rule id
		// "Transfer.PayerAcNo.BeanId".
		String ruleId = new StringBuffer(productId).append('.').append(
				acNoFieldName).append(".BeanId").toString();
		BankSysRule beanIdRule = cachedBankRuleAttribute
				.getResourceWithNull(bankSeq, "AcAccessControl", ruleId);
		String beanId;
		if (beanIdRule != null) {
			beanId = beanIdRule.getRuleDef();
		} else {
			// The field-wide id, e.g. "PayerAcNo.BeanId", is also the default-map key, so an
			// unconfigured PayerAcNo falls back to SimplePayerAcAccessControl.
			String fieldRuleId = acNoFieldName + ".BeanId";
			beanIdRule = cachedBankRuleAttribute
					.getResourceWithNull(bankSeq, "AcAccessControl", fieldRuleId);
			if (beanIdRule != null) {
				beanId = beanIdRule.getRuleDef();
			} else {
				beanId = (String) defaultBeanIdMap.get(fieldRuleId);
				if (beanId == null) {
					// The error reports both rule ids that were tried, so configuration gaps can
					// be traced.
					throw new PeRuntimeException("cannot_find_rule",
							new Object[] { "AcAccessControl", fieldRuleId,
									ruleId });
				}
			}
		}

		// The bean is looked up by name, so the resolver must run inside a Spring application
		// context.
		AcAccessControl acAccessControl = (AcAccessControl) getApplicationContext().getBean(beanId);
		if (acAccessControl == null) {
			throw new PeRuntimeException(
					"undefined_ac_access_control_bean",
					new Object[] { beanId });
		}

		return acAccessControl.getList(user, productId, acNoFieldName);
	}

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public void setRolePool(IJdbcTrsGroupRole rolePool) {
		this.rolePool = rolePool;
	}

	/**
	 * Reads the TrsDef rule "<productId>.<inputData>.OptionParams" and returns its definition and
	 * script as a pair, or null when the bank has no such rule.
	 */
	public String[] getParams(Context context, Object inputData) {
		IbsUser user = (IbsUser) context.getUser();	
		String trsCode = context.getTransactionId();
		String productId = rolePool.getProductIdByTrsCode(trsCode);
		if (productId == null) {
			productId = trsCode;
		}
		String bankSeq = user.getCif().getBankSeq().toString(); 
		String ruleId = new StringBuffer(productId).append('.')
				.append(inputData).append(".OptionParams").toString();
		BankSysRule paramsRule = cachedBankRuleAttribute
				.getResourceWithNull(bankSeq, "TrsDef", ruleId);
		if(paramsRule != null){
			return new String[]{paramsRule.getRuleDef(),paramsRule.getRuleScript()};
		}else{
			return null;
		}
	}

}
