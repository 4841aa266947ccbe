/*
 * Emits JavaScript that writes a password field into a page span, choosing per bank between the
 * security-input control with a hidden field and a plain password input. The choice is the
 * "FieldFilter"/"Common.SecurityInput" rule definition equalling "Y". Display settings come from
 * positional comma-separated slots in extra, falling back to instance defaults. With the control
 * enabled, an optional per-field "<fieldName>.Attributes" rule overrides them. The parsed
 * attribute array is cached on that rule so later calls skip the split.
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

/**
 * 用户HTML界面的安全键盘OCX调用
 */
public class CSIISecurityInputResolver implements MsgResolver  {


    /**
     * Rule cache for the bank-level switches and control settings; set before getMessage is
     * called.
     */
    private ICachedBankRuleAttribute cachedBankRuleAttribute;
    
	private ICachedBankPool cachedBankPool;
	
    /**
     * Default lengths and width, replaceable through setters; mask character and colours have no
     * setters and keep these values.
     */
    private String defaultMinLength = "6";     // 最小密码输入长度
   
    private String defaultWidth = "155";

    private String defaultSize = "20";   
    
    private String defaultMaxLength = "12";        // 最大密码输入长度
    
    private String defaultMaskChar = "#";

    private String defaultBackColor = "#ECE9D8";
    
    private String defaultTextColor = "#FF0000";
    
    private String defaultBorderColor = "#7F9DB9";

    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }

    /**
     * Returns the trimmed slot at index, or the default when the array is too short or the slot is
     * blank. For "pwd,,PayPwd", index 1 is blank and gives the default, and index 5 is past the
     * end and also gives the default.
     */
    private String getParaValue(int index, String[] paras, String defaultValue){
    	if(paras.length > index){
        	String para = paras[index].trim();
        	if(para.length() == 0)
        		return defaultValue;
        	else
        		return para;
        }
        else
        	return defaultValue;
    }
    
    public String getMessage(Context context, Object inputData, Object extra) {
    	
    	// parse extra
    	
    	String[] paras = ((String)extra).split(",");

    	// extra must be a String; slots are 0 span id, 1 control id, 2 field name, 3 min length, 4
    	// max length, 5 width, 6 size, 7 mask, 8 back colour, 9 text colour, 10 border colour.
    	// Example "pwd,,PayPwd" gives span "pwd", control "powerpass", field "PayPwd".
    	String spanId = getParaValue(0, paras, "PPP");
    	String ocxId = getParaValue(1, paras, "powerpass");
    	String fieldName = getParaValue(2, paras, "TrsPassword");
    	String minLength = getParaValue(3, paras, this.defaultMinLength);
    	String maxLength = getParaValue(4, paras, this.defaultMaxLength);
    	String width = getParaValue(5, paras, this.defaultWidth);
    	String size = getParaValue(6, paras, this.defaultSize);
    	String maskChar = getParaValue(7, paras, this.defaultMaskChar);
    	String backColor = getParaValue(8, paras, this.defaultBackColor);
    	String textColor = getParaValue(9, paras, this.defaultTextColor);
    	String borderColor = getParaValue(10, paras, this.defaultBorderColor);
    	
        // retrieve parameter
        IbsUser user = (IbsUser)context.getUser();
        String bankSeq = null;
        if(user != null) {
        	bankSeq = String.valueOf(user.getCif().getBankSeq());
        } else {
        	String bankId = context.getString("BankId");
        	if(bankId == null){
        		throw new PeRuntimeException("uibs.both_user_and_bankid_is_null");
        	}
        	Bank bank = cachedBankPool.getResource(bankId);
        	if(bank == null){
        		throw new PeRuntimeException("uibs.invalid_bankid");
        	}
        	bankSeq = bank.getBankSeq().toString(); 
        }
        
        BankSysRule bankSysRule = cachedBankRuleAttribute.getResource(bankSeq, "FieldFilter", "Common.SecurityInput");
        String ruleDef = bankSysRule.getRuleDef();
        // Only the exact text "Y" selects the control; any other definition falls through to the
        // plain input.
        if(ruleDef.equals("Y")){
	        BankSysRule scriptRule = cachedBankRuleAttribute.getResource(bankSeq, "SecurityInput", "Password");
	        String codeBase = scriptRule.getRuleDef();
	        String uuid = scriptRule.getRuleScript();
	
	        // The Java literal holds \\w{0,}, which becomes \w{0,} once the emitted JavaScript
	        // string literal is parsed.
	        String accept = "\\\\w{0,}";
	        // Optional bank-wide accept pattern for passwords; absent rule keeps the default
	        // pattern.
	        BankSysRule acceptRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "SecurityInput", "Password.Accept");
	        if(acceptRule != null){
	        	accept = acceptRule.getRuleDef();
	        }
	        
	        // Slots here are shifted compared with extra: 0 min, 1 max, 2 width, 3 size, 4 mask, 5
	        // back, 6 text, 7 border; blank slots keep the value already chosen from extra or
	        // defaults.
	        BankSysRule attributesRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "SecurityInput", fieldName + ".Attributes");
	        if(attributesRule != null){
	        	String[] attrParas = (String[])attributesRule.getCachedRuleBean();
	        	if(attrParas == null){
	        		attrParas = attributesRule.getRuleDef().split(",");
	        		attributesRule.setCachedRuleBean(attrParas);
	        	}
	        	
	            minLength = getParaValue(0, attrParas, minLength);
	            maxLength = getParaValue(1, attrParas, maxLength);
	            width = getParaValue(2, attrParas, width);
	            size = getParaValue(3, attrParas, size);
	            maskChar = getParaValue(4, attrParas, maskChar);
	            backColor = getParaValue(5, attrParas, backColor);
	            textColor = getParaValue(6, attrParas, textColor);
	            borderColor = getParaValue(7, attrParas, borderColor);
	            
	        	// A non-empty rule script replaces the accept pattern and takes precedence over
	        	// Password.Accept.
	        	if(attributesRule.getRuleScript().length() > 0){
	        		accept = attributesRule.getRuleScript();
	        	}
	        }
         
	        
	        StringBuffer sb = new StringBuffer();
	        
	        // Width, minLength and maxLength are written unquoted into the options object, so
	        // their texts must be valid JavaScript numbers; the other options are quoted strings.
	        sb.append(" PEWriteSpan(\"").append(spanId).append("\", ");
            sb.append(" \"<input type='hidden' name='").append(fieldName).append("'  value=''>\"); ");
	        sb.append("\tPEAppendSpan(\"").append(spanId).append("\",");
            sb.append("\tPEWritePassObject( ");
	        sb.append(" \"").append(codeBase).append("\", ");
	        sb.append("\t\"").append(uuid).append("\", ");
            sb.append("\t\"").append(ocxId).append("\",{\"width\":").append(width);
        	sb.append(",\"minLength\":").append(minLength); 
        	sb.append(",\"maxLength\":").append(maxLength);
	        sb.append(",\"maskChar\":\"").append(maskChar).append('"');
	        sb.append(",\"backColor\":\"").append(backColor).append('"');
	        sb.append(",\"textColor\":\"").append(textColor).append('"');
	        sb.append(",\"borderColor\":\"").append(borderColor).append('"');
	        sb.append(",\"accepts\":\"").append(accept).append("\"})); ");
	        
	        // Outside product mode the control is switched with setMode(false); the try/catch
	        // keeps the rest of the page script running if the call fails.
	        if(!cachedBankRuleAttribute.isProductMode()){
	        	sb.append("try {document.getElementById(\"").append(ocxId).append("\").setMode(false); } catch(e){};");
	        }
            
	        return sb.toString();
        }
        else{
            // The plain input uses only field name, size and maxLength; min length, colours and
            // control id have no effect here.
            StringBuffer sb = new StringBuffer();
            
	        sb.append(" PEWriteSpan(\"").append(spanId).append("\", ");
            sb.append(" \"<input type='password' name='").append(fieldName).append("' size='").append(size);
            sb.append("' maxlength='").append(maxLength).append("' value='' > \"); ");
            
            return sb.toString();
        }
    }

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}

	public void setDefaultMinLength(String defaultMinLength) {
		this.defaultMinLength = defaultMinLength;
	}

	public void setDefaultWidth(String defaultWidth) {
		this.defaultWidth = defaultWidth;
	}

	public void setDefaultSize(String defaultSize) {
		this.defaultSize = defaultSize;
	}

	public void setDefaultMaxLength(String defaultMaxLength) {
		this.defaultMaxLength = defaultMaxLength;
	}

	public boolean isConvert() {
		return false;
	}
    
}
