package com.melvitix.uibs.rule;

import java.util.List;

/**
 * Single-rule lookups take the namespace and localId that BankSysRule.setRuleId derives from a
 * dotted rule id. The list variants omit localId.
 */
public interface IRuleAccessor {
	BankSysRule getSysRule(String ruleType,String ruleNamespace,String localId);
	
	BankSysRule getBankRule(String bankSeq,String ruleType,String ruleNamespace,String localId,boolean isSettings);

	BankSysRule getBranchRule(String branchCode,String ruleType,String ruleNamespace,String localId,boolean isSettings);
	
	BankSysRule getDeptRule(String deptPath,String region,String ruleNamespace,String localId,boolean isSettings);
	
	List getSysRule(String ruleType,String ruleNamespace);
	
	List getBankRule(String bankSeq,String ruleType,String ruleNamespace,boolean isSettings);
	
	List getBranchRule(String branchCode,String ruleType,String ruleNamespace,boolean isSettings);

	List getDeptRule(String deptPath,String region,String ruleNamespace,boolean isSettings);

}
