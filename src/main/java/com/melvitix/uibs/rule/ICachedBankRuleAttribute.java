/*
 * Declares cached lookups of BankSysRule entries by rule type and id, scoped to a user, a bank
 * sequence, a branch, a department or the whole system, with map-returning forms per rule type or
 * namespace. It also carries the module id, switches for branch and department rules, the
 * production-mode flag and a version number. Callers in this package null-check the results of the
 * WithNull lookups, but use the result of getSysResource directly.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IbsUser;

import java.util.Map;

public interface ICachedBankRuleAttribute {
	
	String getModuleId();
	
	void setModuleId(String moduleId);
	
	BankSysRule getResource(IbsUser user,String ruleType,String ruleId);
	
	BankSysRule getSetRule(IbsUser user,String ruleType,String ruleId);
	
	BankSysRule getSetRuleWithNull(IbsUser user,String ruleType,String ruleId);

	BankSysRule getResourceWithNull(IbsUser user,String ruleType,String ruleId);
	
	BankSysRule getDeptRuleWithNull(String deptSeq,String ruleType,String ruleId);
	
	BankSysRule getBranchRuleWithNull(String branchSeq,String ruleType,String ruleId);
	
	Map getResource(IbsUser user,String ruleType);
	
	Map getDeptRule(String deptSeq,String ruleType);
	
	Map getBranchRule(String branchSeq,String ruleType);		
	
	BankSysRule getResource(String bankSeq,String ruleType, String ruleId);
	
	BankSysRule getSysResource(String ruleType, String ruleId);
	
	/**
	 * AbstractWAPProvider calls this with the UAMapping and DeviceClass types and treats null as
	 * no match.
	 */
	BankSysRule getSysResourceWithNull(String ruleType, String ruleId);
	
	BankSysRule getSetRule(String bankSeq,String ruleType,String ruleId);
	
	BankSysRule getSetRuleWithNull(String bankSeq,String ruleType,String ruleId);
	
	BankSysRule getResourceWithNull(String bankSeq,String ruleType,String ruleId);
	
	Map getResource(String bankSeq,String ruleType);
	
	Map getResourceByNamespace(String bankSeq,String ruleType, String ruleNamespace);
	
	Map getResourceByNamespace(IbsUser user,String ruleType,String ruleNamespace);
	
	Map getDeptRuleByNamespace(String deptSeq,String ruleType, String ruleNamespace);
	
	Map getBranchRuleByNamespace(String branchSeq,String ruleType,String ruleNamespace);		
	// 是否多分行规则
	boolean isUsingBranchRule();
	
	void setUsingBranchRule(boolean usingBranchRule);
	
	void setUsingDeptRule(boolean usingDeptRule);
	
	// 生产模式
	boolean isProductMode();
	
	/**
	 * When this is false, checkWapClient also honours the x-wap-profile request parameter and its
	 * stored session value for testing.
	 */
	void setProductMode(boolean productMode);
	
	void setVersion(int version);
}
