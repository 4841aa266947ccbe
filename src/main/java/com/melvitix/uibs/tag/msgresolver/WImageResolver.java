/*
 * Renders an img tag for WAP clients carrying a WCSS descriptor, and returns null for other
 * clients. The "WImage" rule with id "<input>.<cssId>" supplies the image path under
 * webContext/wap/<locale>/. The alt text is the Spring message for "<bankId>.<dictionary name>",
 * falling back to that key. extra carries the dictionary name and, after a comma, a bank id used
 * when neither a user nor a "BankId" context value is present.
 */
package com.melvitix.uibs.tag.msgresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ApplicationObjectSupport;

/**
 * 读取WImage的URL的解析器。
 * WImage的组织形式是按照 {@link WCSSResolver}解析的结果进行组织的结果。
 * 将最终的URL输出
 * 
 */
public class WImageResolver extends ApplicationObjectSupport implements MsgResolver {
    
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	
	private Log log = LogFactory.getLog(getClass());

	private ICachedBankPool cachedBankPool;

	/**
	 * Prefix for the image src; "/ibs" with locale en_US and rule path "img/logo.gif" gives
	 * "/ibs/wap/en_US/img/logo.gif".
	 */
	private String webContext;

    public String getMessage(Context context, Object input, Object extra) {
		
		// extra 格式: "字典名,默认BankId"
		String defaultBankId = (String)extra;
		if (defaultBankId != null) {
            int offset = defaultBankId.indexOf(',');
            // Example: "logo,0001" gives dictionary name "logo" and default bank "0001". With no
            // comma, or a comma at position 0, the whole string stays as the dictionary name and
            // there is no default bank.
            if (offset > 0) {
                extra = defaultBankId.substring(0, offset);
                defaultBankId = defaultBankId.substring(offset + 1);
            } else {
            	defaultBankId = null;
            }
        }
		
        Locale locale = context.getLocale();
		IbsUser user = (IbsUser)context.getUser();
        String bankSeq = null;
        String bankId = null;
        if(user != null){
            bankSeq = user.getCif().getBankSeq().toString();
            // Both values come from the customer record; the bank id is also needed later for the
            // alt-text key.
            bankId = user.getCif().getBankId();
        } else{
        	bankId = context.getString("BankId");
        	if(bankId == null){
        		bankId = defaultBankId;
        		if (bankId == null)
        		throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context.getTransactionId() });
        	}
        	Bank bank = cachedBankPool.getResource(bankId);
        	if(bank == null){
        		throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
        	}
        	bankSeq = bank.getBankSeq().toString();
        }
        
        ClientInfo clientInfo = context.getClientInfo();
		if(clientInfo instanceof WAPClientInfo) {

			WAPClientInfo wapClientInfo = (WAPClientInfo)clientInfo;
			WCSS wcss = wapClientInfo.getWCSS();
            if (wcss != null) {

                // Example: input "logo" and css id "xhtml" give rule id "logo.xhtml"; there is no
                // locale-specific variant as in the stylesheet lookup.
                String ruleId = input + "." + wcss.getCSSId();

                // getResource is used directly, so every image requested for a bank needs a
                // matching WImage rule.
                BankSysRule imageURLRule = cachedBankRuleAttribute.getResource(bankSeq, "WImage", ruleId);
                
                String dictName = bankId + "." + extra;
                // Example: bank "0001" and dictionary "logo" look up "0001.logo"; with no message
                // the alt shows "0001.logo" itself.
                String alt = this.getApplicationContext().getMessage(dictName, null, dictName, locale);
                
                StringBuffer sb = new StringBuffer();
                sb.append("<img src=\"").append(webContext).append("/wap/").append(locale).append('/');
                sb.append(imageURLRule.getRuleDef());
                sb.append("\" alt=\"");
                sb.append(alt).append("\"/>");
                
                // The full tag is logged at debug level to help trace which image path a page
                // received.
                if(log.isDebugEnabled()) {
                	log.debug(sb.toString());
                }
                
                return sb.toString();
            }
        }
        return null;
    }

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}

    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }

    public boolean isConvert() {
		return false;
	}

	public void setWebContext(String webContext) {
		this.webContext = webContext;
	}

}
