/*
 * Checks whether a bank account type code maps to one of the allowed account types, which extra
 * gives as a comma-separated list.
 */
package com.melvitix.uibs.tag.rulecheck;

import com.melvitix.pe.channel.http.tag.RuleCheck;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.ICachedBankAcTypeAttribute;

import java.util.Map;

public class CheckAcType implements RuleCheck {

	private ICachedBankAcTypeAttribute cachedBankAcTypeAttribute;
	
	public boolean check(Context context, Object inputData, Object extra, String defaultRuleDef) {
		
		String[] supportCtrlAcType = ((String) extra).split(",");
		String bankAcType = (String) inputData;
		// A null code fails the check, but a code with no cached attributes throws
		// uibs.invalid_bank_ac_type instead of returning false.
		if(bankAcType==null) return false;
		
		Map acAttrMap = cachedBankAcTypeAttribute.getResource(bankAcType);
		if(acAttrMap!=null){
			String acType = (String) acAttrMap.get("AcType");
			
			for (int i = 0; i < supportCtrlAcType.length; i++) {
				// Matching is exact and untrimmed, so extra "SAV, CHK" accepts only "SAV" and "
				// CHK".
				if (supportCtrlAcType[i].equals(acType)) {
					return true;
				}
			}			
			return false;
		}
		throw new PeRuntimeException("uibs.invalid_bank_ac_type",new Object[]{bankAcType});
	}

	public void setCachedBankAcTypeAttribute(
			ICachedBankAcTypeAttribute cachedBankAcTypeAttribute) {
		this.cachedBankAcTypeAttribute = cachedBankAcTypeAttribute;
	}


}
