/*
 * For WAP clients carrying a WCSS descriptor, renders either a link tag to a stylesheet or an
 * inline style block, and returns null for other clients. The bank comes from the user, the
 * "BankId" context value, or extra as last fallback. A "CSSURL" rule is matched first by
 * "<cssId>.<locale>", then by "<cssId>". Its per-locale CSSResource is cached in a map on the
 * rule. loadCSSResources builds the resource from the rule script or by reading the file at
 * wap/<locale>/<rule definition>.
 */
package com.melvitix.uibs.tag.msgresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.CSSResource;
import com.melvitix.pe.channel.http.CSSResourceImpl;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * 读取WCSS的解析器。
 * 将WCSS文件内容装配到输出的页面中
 */
public class WCSSResolver extends ApplicationObjectSupport implements MsgResolver {
	
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	
	private ICachedBankPool cachedBankPool;
	
	/**
	 * Used only to report a stylesheet file that could not be read.
	 */
	private Log log = LogFactory.getLog(getClass());

    public String getMessage(Context context, Object input, Object extra) {
        Locale locale = context.getLocale();
		
		IbsUser user = (IbsUser)context.getUser();
        String bankSeq = null;
        
        if(user != null){
            bankSeq = user.getCif().getBankSeq().toString();
        } else{
        	String bankId = context.getString("BankId");
        	if(bankId == null){
        		// extra is the last source for the bank id and must then be a String.
        		bankId = (String)extra;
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
            	// Example: css id "xhtml" and locale en_US try "xhtml.en_US" first, then fall back
            	// to "xhtml".
            	String ruleId = wcss.getCSSId() + "." + locale;
                BankSysRule cssURLRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "CSSURL", ruleId);
                if(cssURLRule == null){
	                ruleId = wcss.getCSSId();
	                cssURLRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "CSSURL", ruleId);
                }
                // No matching rule in either form means no stylesheet output for this page.
                if(cssURLRule == null)
                	return null;
                
                // The resource is cached by locale on whichever rule matched. The file path still
                // includes the locale even when the plain-id rule matched.
                Map cssResources = (Map)cssURLRule.getCachedRuleBean();
                if(cssResources == null){
                	cssResources = new ConcurrentHashMap();
                	cssURLRule.setCachedRuleBean(cssResources);
                }
                // A failed load returns before put, so nothing is cached and the next request
                // tries again.
                CSSResource cssResource = (CSSResource)cssResources.get(locale);
                if(cssResource == null){
                	cssResource = this.loadCSSResources(wcss.getCSSId(), locale, cssURLRule.getRuleDef(), cssURLRule.getRuleScript());
                	if(cssResource == null)
                		return null;
                	cssResources.put(locale, cssResource);
                }
                
                // External mode emits only a reference to the file path; otherwise the loaded
                // content is embedded in the page.
                if(wcss.isExternal()) {
            		StringBuffer sb = new StringBuffer();
                	sb.append("<link href=\"");
                	sb.append(cssResource.getCSSPath());
                	sb.append("\" type=\"text/css\" rel=\"stylesheet\"/>");
                	
                	return sb.toString();
                } else {
                	StringBuffer sb = new StringBuffer();
                	sb.append("<style type=\"text/css\">\r\n");
                	sb.append(cssResource.getCSSContent());
                	sb.append("\r\n</style>");
                	
                	return sb.toString();
                }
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
	
	/**
	 * Read limit passed to CsiiUtils.readStringFromStream when the stylesheet is loaded from a
	 * file.
	 */
	private int maxCssFileSize = 5000;
	
	/**
	 * Prefix for the link href; "/ibs" with path "wap/en_US/style.css" gives
	 * "/ibs/wap/en_US/style.css".
	 */
	private String webContext;

	/**
	 * A non-empty rule script is used as the stylesheet text and no file is read; the path is
	 * still built because the link href needs it in external mode.
	 */
	private CSSResource loadCSSResources(String deviceClass, Locale locale, String url, String cssContentString) {

    	ConfigurableWebApplicationContext wc = (ConfigurableWebApplicationContext)getApplicationContext();

        String cssId = deviceClass;
        String cssPath = new StringBuffer("wap/").append(locale).append('/').append(url).toString();
        
        if(cssContentString == null || cssContentString.length() == 0) {
            // cssPath is relative, so a leading slash is added for the servlet context lookup.
            InputStream in = wc.getServletContext().getResourceAsStream("/" + cssPath);

            // Read CSS file 
            cssContentString = CsiiUtils.readStringFromStream(in, maxCssFileSize, "UTF-8");
            // A null read result is treated as a missing file: it is logged and null is returned
            // so nothing is cached.
            if(cssContentString == null) {
                log.error("can't find valid css file under directory: " + cssPath);
                return null;
            }
        }
        return new CSSResourceImpl(cssId, webContext + "/" + cssPath, cssContentString);
	}
	
	public void setMaxCssFileSize(int maxCssFileSize) {
		this.maxCssFileSize = maxCssFileSize;
	}

	public void setWebContext(String webContext) {
		this.webContext = webContext;
	}
}
