/*
 * Returns hint text for the current transaction, or null when the bank has no "Hint" rule for it
 * or the hint is empty. Mode "D" returns the rule script itself. Any other mode treats the rule
 * script as a file path under "/<locale>/" in the servlet context, reads it as UTF-8 and caches
 * the text per locale in a map stored on the rule. The Spring application context must be a
 * ConfigurableWebApplicationContext for file reads to work.
 */
package com.melvitix.uibs.tag.msgresolver;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.context.ConfigurableWebApplicationContext;

public class HintResolver extends ApplicationObjectSupport implements MsgResolver {

	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	
	private ICachedBankPool cachedBankPool;

	/**
	 * Byte capacity of the read buffer; content past this size is not read.
	 */
	private int maxHintFileSize = 4096;

	private Log log = LogFactory.getLog(getClass());

	public String getMessage(Context context, Object input, Object extra) {
		String trsCode = context.getTransactionId();
		IbsUser user = (IbsUser)context.getUser();
        String bankSeq = null;
        if(user != null) {
        	bankSeq = user.getCif().getBankSeq().toString();
        } else {
        	String bankId = context.getString("BankId");
        	if(bankId == null){
        		throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context.getTransactionId() });
        	}
        	Bank bank = cachedBankPool.getResource(bankId);
        	if(bank == null){
        		throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
        	}
        	bankSeq = bank.getBankSeq().toString();        	
        }
        
        BankSysRule hintRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "Hint", trsCode);
		if(hintRule == null)
			return null;

		String modeDef = hintRule.getRuleDef();
		//D模式：提示内容直接写在规则中
		if (modeDef.equals("D")) {
			// Inline hints are not cached; they are trimmed on each call.
			String hint = hintRule.getRuleScript().trim();
			if (hint.length() == 0)
				return null;
			else
				return hint;
		}

		//其他模式：从提示文件读取，结果按语言缓存在规则中
		Map hints = (Map) hintRule.getCachedRuleBean();
		if (hints == null) {
			// ConcurrentHashMap lets requests in different locales read and add entries at the
			// same time.
			hints = new ConcurrentHashMap();
			hintRule.setCachedRuleBean(hints);
		}
		// A cached empty string records a file that was missing or empty, so later calls return
		// null without rereading it; null here means this locale has not been loaded yet.
		String hint = (String) hints.get(context.getLocale());
		if (hint != null) {
			if (hint.length() == 0)
				return null;
			else
				return hint;
		}

		ConfigurableWebApplicationContext wc = 
			(ConfigurableWebApplicationContext)getApplicationContext();
		// Example: locale zh_CN and rule script "hint/login.txt" give "/zh_CN/hint/login.txt".
		String url = new StringBuffer("/").append(context.getLocale())
		.append("/").append(hintRule.getRuleScript().trim()).toString();
		

		InputStream in = wc.getServletContext().getResourceAsStream(url);
		byte[] buffer = new byte[maxHintFileSize];
		int len = 0;
		try {
			int l;
			// 最多读取 maxHintFileSize 字节
			for (; len < maxHintFileSize; len += l) {
				// read may return fewer bytes than requested, so len advances by each count until
				// end of stream (-1) or a full buffer.
				l = in.read(buffer, len, maxHintFileSize - len);
				if (l < 0)
					break;
			}
			hint = new String(buffer, 0, len, "UTF-8");
		} catch (Exception e) {
			// Any failure to open or read, including a resource that does not exist, lands here.
			// The empty result is then cached, so the error is logged once per rule and locale.
			log.error("can't find valid hint file under directory: " + url, e);
			hint = "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// Stored even when empty, so the file is read at most once per rule and locale.
		hints.put(context.getLocale(), hint);

		if (hint.length() == 0)
			return null;

		return hint;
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

	public void setMaxHintFileSize(int maxHintFileSize) {
		this.maxHintFileSize = maxHintFileSize;
	}
}
