/*
 * Keeps those of a user's accounts whose bank account type maps to an account type in acTypes, and
 * checks that a requested account number is among them. check walks the list that getList builds,
 * so both use the same filter. ibsTxCode and curType are passed along but never change the result.
 */
package com.melvitix.uibs;

import com.melvitix.ibs.Account;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按账户类型(AcType)控制的账户权限检查.
 * 列表为用户账户中AcType在acTypes内的账户; 未设置acTypes时为全部账户.
 */
public class SimpleAcAccessControl implements AcAccessControl {

	private ICachedBankAcTypeAttribute cachedBankAcTypeAttribute;

	private Set acTypes;

	/**
	 * An account number that is not in the list fails with uibs.invalid_ac_no.
	 */
	public Account check(IbsUser user, String ibsTxCode, String acNo, String curType) {
		Iterator it = getList(user, ibsTxCode, curType).iterator();
		while (it.hasNext()) {
			Account account = (Account) it.next();
			if (account.getId().equals(acNo)) {
				return account;
			}
		}
		throw new PeRuntimeException("uibs.invalid_ac_no", new Object[] { acNo });
	}

	public List getList(IbsUser user, String ibsTxCode, String curType) {
		List list = new ArrayList();
		Iterator it = user.getAccounts().iterator();
		while (it.hasNext()) {
			IbsAccount account = (IbsAccount) it.next();
			Map attributes = cachedBankAcTypeAttribute.getResource(account.getBankAcType());
			// With acTypes set, an account whose bank account type has no cached attributes is
			// dropped. For example, with acTypes {SA,CA}, an account whose attributes give AcType
			// CA is kept and one giving LN is dropped.
			if (acTypes == null || (attributes != null && acTypes.contains(attributes.get("AcType")))) {
				list.add(account);
			}
		}
		return list;
	}

	public void setCachedBankAcTypeAttribute(ICachedBankAcTypeAttribute cachedBankAcTypeAttribute) {
		this.cachedBankAcTypeAttribute = cachedBankAcTypeAttribute;
	}

	/**
	 * 逗号分隔的账户类型, 例如 "SA,CA".
	 */
	public void setAcTypes(String acTypes) {
		// Replaces any earlier filter as a whole.
		this.acTypes = CsiiUtils.string2Set(acTypes);
	}
}
