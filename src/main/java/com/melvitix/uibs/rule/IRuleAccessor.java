package com.melvitix.uibs.rule;

import java.util.List;

/**
 * Single-rule lookups take the user type, rule type and rule id; the list variants return every
 * rule of a type. With searchParent, a level without the rule falls back to the level above it.
 */
public interface IRuleAccessor {
	BankSysRule getSysRule(String userType,String ruleType,String ruleId);
	
	BankSysRule getBankRule(String bankSeq,String userType,String ruleType,String ruleId,boolean searchParent);

	BankSysRule getBranchRule(String branchSeq,String userType,String ruleType,String ruleId,boolean searchParent);
	
	BankSysRule getDeptRule(String deptSeq,String userType,String ruleType,String ruleId,boolean searchParent);
	
	List getSysRule(String userType,String ruleType);
	
	List getBankRule(String bankSeq,String userType,String ruleType,boolean searchParent);
	
	List getBranchRule(String branchSeq,String userType,String ruleType,boolean searchParent);

	List getDeptRule(String deptSeq,String userType,String ruleType,boolean searchParent);

}
