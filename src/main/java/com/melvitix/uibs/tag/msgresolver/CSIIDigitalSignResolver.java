/*
 * Builds an HTML fragment that embeds the signing control as an object tag and sets its CN
 * property from the client certificate. The bank sequence comes from the signed-in user's customer
 * record or, with no user, from the "BankId" context value resolved through the bank pool. The
 * per-bank "SignOCX"/"CSII" rule supplies the codebase (rule definition) and class id (rule
 * script) written into the tag.
 */
package com.melvitix.uibs.tag.msgresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import javax.servlet.ServletRequest;

/**
 * 用户HTML界面的数字签名OCX调用
 */
public class CSIIDigitalSignResolver implements MsgResolver  {
    
	/**
	 * Rule cache keyed by bank sequence, rule type and rule id; injected through its setter and
	 * needed on every call to getMessage.
	 */
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	
	/**
	 * Bank pool used only when no user is signed in, to turn a BankId into a bank sequence.
	 */
	private ICachedBankPool cachedBankPool;
	
    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }

	protected String resolveSN(ServletRequest request) {
        return CsiiUtils.getSNFromRequest(request);
    }

    public String getMessage(Context context, Object inputData, Object extra) {
        // retrieve parameter
        IbsUser user = (IbsUser)context.getUser();
        String bankSeq = null;
        Object clientCert = null;
        if(user != null) {
        	// String.valueOf yields the text "null" for a null bank sequence instead of throwing.
        	bankSeq = String.valueOf(user.getCif().getBankSeq());
        	clientCert = user.getClientCertificate();
        } else {
        	// Without a user, the page must carry a BankId; neither source present is an error
        	// rather than a default bank.
        	String bankId = context.getString("BankId");
        	if(bankId == null){
        		throw new PeRuntimeException("uibs.both_user_and_bankid_is_null");
        	}
        	Bank bank = cachedBankPool.getResource(bankId);
        	if(bank == null){
        		throw new PeRuntimeException("uibs.invalid_bankid");
        	}
        	bankSeq = bank.getBankSeq().toString(); 
            clientCert = CsiiUtils.getClientCertificate(context, null);
        }
        // The literal "invalid" is written as the CN when no certificate is available, so the
        // script is still emitted.
        String sn = "invalid";
        if(clientCert != null){
        	sn = CsiiUtils.getSN(clientCert);
        }
        
        // getResource is used rather than getResourceWithNull, and the result is used directly, so
        // each bank that renders this tag needs a SignOCX/CSII rule.
        BankSysRule scriptRule = cachedBankRuleAttribute.getResource(bankSeq, "SignOCX", "CSII");
        String codeBase = scriptRule.getRuleDef();
        String uuid = scriptRule.getRuleScript();
        
        StringBuffer sb = new StringBuffer();
        sb.append(" <object id=\"iesign\" name=\"iesign\"");
        sb.append(" classid=\"clsid:").append(uuid).append("\" border=\"0\" ");
        sb.append(" codebase=\"").append(codeBase).append("\" > ");
        sb.append( " </object> ");
        sb.append( " <script language=JavaScript> " );
        sb.append( " iesign.CN=\"").append(sn).append("\"; " );
        sb.append( " </script>");
        
        return sb.toString();
    }

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}
	
	public boolean isConvert() {
		return false;
	}
    
}
