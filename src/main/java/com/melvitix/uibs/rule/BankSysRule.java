/*
 * Holds one rule row: its type, id, definition, script, user type and entity sequence, plus an
 * optional prebuilt object that callers may use in place of parsing the definition. Setting the id
 * also derives a namespace and a local id from it.
 */
package com.melvitix.uibs.rule;

/**
 * 终端用户自定义规则
 * 
 */
public class BankSysRule {
	private String ruleType;
	private String ruleId;
	private String ruleNamespace;
	private String localId;
	private String ruleDef;
	private String userType;
	private Integer entitySeq;
	private Object cachedRuleBean;
	private String ruleScript;
	public String getRuleType() {
		return ruleType;
	}
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}
	public String getRuleId() {
		return ruleId;
	}
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
		// Id a.b.c gives namespace a and local id b_c. An id with no dot, or starting with one,
		// leaves both fields unchanged, which means null on a new object.
		int dot = ruleId.indexOf('.');
		if(dot>0) {
			this.ruleNamespace = ruleId.substring(0,dot);
			this.localId = ruleId.substring(dot+1).replace('.','_');
		}
	}
	public String getRuleDef() {
		// Callers split and trim the definition without null checks, so a missing definition reads
		// as an empty string.
		if(ruleDef == null) return "";
		return ruleDef;
	}
	public void setRuleDef(String ruleDef) {
		this.ruleDef = ruleDef;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	public String getRuleScript() {
		if(ruleScript==null)return "";
		return ruleScript;
	}
	public void setRuleScript(String ruleScript) {
		this.ruleScript = ruleScript;
	}
	public Object getCachedRuleBean() {
		return cachedRuleBean;
	}
	public void setCachedRuleBean(Object cachedRuleBean) {
		this.cachedRuleBean = cachedRuleBean;
	}
	public Integer getEntitySeq() {
		return entitySeq;
	}
	public void setEntitySeq(Integer entitySeq) {
		this.entitySeq = entitySeq;
	}
	public String getRuleNamespace() {
		return ruleNamespace;
	}
	public String getLocalId() {
		return localId;
	}
}
