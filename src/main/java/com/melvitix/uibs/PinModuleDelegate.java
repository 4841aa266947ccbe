/*
 * Encrypts a PIN with the PinModule bean chosen per bank. The bank id resolves to a bank sequence,
 * and that sequence's Crypto/PinModule rule names the bean, with DefaultPinModule used when no
 * rule exists. Both caches are injected through setters before use.
 */
package com.melvitix.uibs;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.security.PinModule;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import org.springframework.context.support.ApplicationObjectSupport;

public class PinModuleDelegate extends ApplicationObjectSupport implements
		IPinModuleDelegate {

	private ICachedBankRuleAttribute cachedBankRuleAttribute;

	private ICachedBankPool cachedBankPool;

	public PinModuleDelegate() {

	}

	public String encrypt(String salt, String password, String bankId)
			throws PeException {
		Bank bank = cachedBankPool.getResource(bankId);
		// Unknown bank ids throw uibs.invalid_bankid before any rule lookup.
		if (null == bank) {
			throw new PeRuntimeException("uibs.invalid_bankid",
					new Object[] { bankId });
		}
		String bankSeq = bank.getBankSeq().toString();
		// getResourceWithNull may yield null, which keeps the default bean name.
		BankSysRule rule = cachedBankRuleAttribute.getResourceWithNull(
				bankSeq, "Crypto", "PinModule");
		String pinModuleId = "DefaultPinModule";
		if (rule != null)
			pinModuleId = rule.getRuleDef();
		PinModule pinModule = (PinModule) getApplicationContext().getBean(
				pinModuleId);
		return pinModule.encrypt(salt, password);
	}

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}
}
