/*
 * Looks up rule records through named iBATIS SQL map statements at four levels: system, bank,
 * branch and department. Single-rule lookups query the requested level first. When searchParent is
 * true and nothing is found, they climb through department parents, then the owning branch, then
 * its bank, then the system level, and return the first match. List lookups go the other way: they
 * start from the system list for a user and rule type and overwrite entries with same-id rules
 * from each lower level in turn, so the most specific level wins. Department parents come from a
 * department table loaded as a map keyed by DeptSeq.
 */
package com.melvitix.uibs.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 访问规则表的具体实现类<br>
 */
public class RuleAccessor implements IRuleAccessor {

    /**
     * 访问数据库的组件
     */
    private SqlMapClientOperations sqlMap;

    private Log log = LogFactory.getLog(this.getClass());

    public void setSqlMap(SqlMapClientOperations sqlMap) {
        this.sqlMap = sqlMap;
    }

    /**
     * Returns the system-level rule for the three-part key, or null when no row matches; every
     * single-rule fallback chain ends here.
     */
    final public BankSysRule getSysRule(String userType, String ruleType, String ruleId) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        dataMap.put("RuleId", ruleId);
        return (BankSysRule) sqlMap.queryForObject("rule.querySysRuleById", dataMap);
    }

    final public BankSysRule getBankRule(String bankSeq, String userType, String ruleType,
            String ruleId, boolean searchParent) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        dataMap.put("RuleId", ruleId);
        dataMap.put("BankSeq", bankSeq);
        BankSysRule bankSysRule = (BankSysRule) sqlMap.queryForObject("rule.queryBankRuleById",
                dataMap);
        if (bankSysRule != null) {
            return bankSysRule;
        }
        // A bank-level row always takes precedence. Only when it is missing and searchParent is
        // set does the lookup fall back to the system rule with the same UserType, RuleType and
        // RuleId.
        if (searchParent) {
            return getSysRule(userType, ruleType, ruleId);
        }
        return null;
    }

    final public BankSysRule getBranchRule(String branchSeq, String userType, String ruleType,
            String ruleId, boolean searchParent) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        dataMap.put("RuleId", ruleId);
        dataMap.put("BranchSeq", branchSeq);
        BankSysRule bankSysRule = (BankSysRule) sqlMap.queryForObject("rule.queryBranchRuleById",
                dataMap);
        if (bankSysRule != null) {
            return bankSysRule;
        }
        if (searchParent) {
            // Resolves the branch's owning bank with a separate query and recurses into
            // getBankRule with searchParent still true, so a miss there continues to the system
            // level.
            String bankSeq = (String) sqlMap.queryForObject("rule.queryBankSeqByBranchSeq",
                    branchSeq);
            return getBankRule(bankSeq, userType, ruleType, ruleId, searchParent);
        }
        return null;
    }

    final public BankSysRule getDeptRule(String deptSeq, String userType, String ruleType,
            String ruleId, boolean searchParent) {
        if (searchParent) {
            // Reloads every department row on each call as a map keyed by DeptSeq; each value is a
            // row map from which BranchSeq and ParentDeptSeq are read.
            Map dept2BranchMapping = sqlMap.queryForMap("rule.loadBankDept", null, "DeptSeq");
            // deptSeq must be present in the loaded map; otherwise deptInfoMap is null and the
            // next line throws NullPointerException.
            Map deptInfoMap = (Map) dept2BranchMapping.get(deptSeq);
            // The branch is taken from the starting department, not from any ancestor, and is used
            // for the fallback after the department chain.
            String branchSeq = (String) deptInfoMap.get("BranchSeq");

            Map dataMap = new HashMap();
            dataMap.put("UserType", userType);
            dataMap.put("RuleType", ruleType);
            dataMap.put("RuleId", ruleId);
            String currentDeptSeq = deptSeq;
            String currentParentSeq = (String) deptInfoMap.get("ParentDeptSeq");
            int i;
            // Checks at most ten departments: the starting one and up to nine ancestors. Example:
            // D3 with parent D2 with parent D1 and no rule anywhere queries D3, D2 and D1, then
            // breaks at i = 3 because D1 has no parent.
            for (i = 1; i <= 10; i++) {
                dataMap.put("DeptSeq", currentDeptSeq);
                BankSysRule bankSysRule = (BankSysRule) sqlMap
                        .queryForObject("rule.queryDeptRuleById", dataMap);
                if (bankSysRule != null) {
                    return bankSysRule;
                }
                // A null or empty ParentDeptSeq marks the top of the chain.
                if (currentParentSeq != null && currentParentSeq.length() > 0) {
                    currentDeptSeq = currentParentSeq;
                    Map currentDeptInfoMap = (Map) dept2BranchMapping.get(currentDeptSeq);
                    currentParentSeq = (String) currentDeptInfoMap.get("ParentDeptSeq");
                } else
                    break;
            }
            // i only exceeds 10 when all ten iterations found a further parent, which is logged as
            // a loop; the lookup still falls back to the branch.
            if (i > 10) {
                log.fatal("find a loop define in BANKDEPT table for deptseq:" + deptSeq);
            }
            // Reached on a miss at every department checked; the search continues through branch,
            // bank and system.
            return getBranchRule(branchSeq, userType, ruleType, ruleId, searchParent);
        } else {
            // Without searchParent only the exact department row is queried, and the department
            // table is not loaded.
            Map dataMap = new HashMap();
            dataMap.put("UserType", userType);
            dataMap.put("RuleType", ruleType);
            dataMap.put("RuleId", ruleId);
            dataMap.put("DeptSeq", deptSeq);
            return (BankSysRule) sqlMap.queryForObject("rule.queryDeptRuleById", dataMap);
        }
    }

    /**
     * Returns every system rule for the user and rule type; the list form of getBankRule uses this
     * list as its base and replaces its entries in place.
     */
    final public List getSysRule(String userType, String ruleType) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        return sqlMap.queryForList("rule.querySysRuleByType", dataMap);
    }

    final public List getBankRule(String bankSeq, String userType, String ruleType,
            boolean searchParent) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        dataMap.put("BankSeq", bankSeq);
        if (searchParent) {
            List sysRuleList = getSysRule(userType, ruleType);
            // Bank rules are keyed by their ruleId property. The system list decides which rule
            // ids appear, so a bank rule whose id has no system rule is not added.
            Map bankRuleMap = sqlMap.queryForMap("rule.queryBankRuleByType", dataMap, "ruleId");
            // Example: system rules A and B plus a bank rule for B only give [system A, bank B],
            // in system order.
            for (int i = 0; i < sysRuleList.size(); i++) {
                BankSysRule rule = (BankSysRule) sysRuleList.get(i);
                BankSysRule bankRule = (BankSysRule) bankRuleMap.get(rule.getRuleId());
                if (bankRule != null) {
                    sysRuleList.set(i, bankRule);
                }
            }
            return sysRuleList;
        }
        // Without searchParent only the bank's own rows are returned.
        return sqlMap.queryForList("rule.queryBankRuleByType", dataMap);
    }

    final public List getBranchRule(String branchSeq, String userType, String ruleType,
            boolean searchParent) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        dataMap.put("BranchSeq", branchSeq);
        if (searchParent) {
            String bankSeq = (String) sqlMap.queryForObject("rule.queryBankSeqByBranchSeq",
                    branchSeq);
            // Builds the bank-level merged list first, which itself starts from the system list,
            // then overlays branch rows by ruleId.
            List bankRuleList = getBankRule(bankSeq, userType, ruleType, searchParent);
            Map branchRuleMap = sqlMap.queryForMap("rule.queryBranchRuleByType", dataMap, "ruleId");
            for (int i = 0; i < bankRuleList.size(); i++) {
                BankSysRule bankRule = (BankSysRule) bankRuleList.get(i);
                BankSysRule branchRule = (BankSysRule) branchRuleMap.get(bankRule.getRuleId());
                if (branchRule != null) {
                    bankRuleList.set(i, branchRule);
                }
            }
            return bankRuleList;
        }
        return sqlMap.queryForList("rule.queryBranchRuleByType", dataMap);
    }

    final public List getDeptRule(String deptSeq, String userType, String ruleType,
            boolean searchParent) {
        Map dataMap = new HashMap();
        dataMap.put("UserType", userType);
        dataMap.put("RuleType", ruleType);
        if (searchParent) {
            // Same department-table precondition as the single-rule lookup: an unknown deptSeq
            // makes deptInfoMap null.
            Map dept2BranchMapping = sqlMap.queryForMap("rule.loadBankDept", null, "DeptSeq");
            Map deptInfoMap = (Map) dept2BranchMapping.get(deptSeq);
            String branchSeq = (String) deptInfoMap.get("BranchSeq");

            // Holds the department and its ancestors, nearest first, so popping applies the
            // farthest ancestor first and the starting department last.
            Stack stack = new Stack();
            stack.push(deptSeq);
            String currentParentSeq = (String) deptInfoMap.get("ParentDeptSeq");
            int i = 0;
            while (currentParentSeq != null && currentParentSeq.length() > 0) {
                // At most ten ancestors are pushed beyond the starting department; an eleventh
                // step logs a suspected loop and stops climbing, keeping what was already pushed.
                if (++i <= 10) {
                    stack.push(currentParentSeq);
                    Map currentDeptInfoMap = (Map) dept2BranchMapping.get(currentParentSeq);
                    currentParentSeq = (String) currentDeptInfoMap.get("ParentDeptSeq");
                } else {
                    log.fatal("find a loop define in BANKDEPT table for deptseq:" + deptSeq);
                    break;
                }
            }
            // Base list: system rules overlaid by bank rules, then by branch rules.
            List branchRuleList = getBranchRule(branchSeq, userType, ruleType, searchParent);
            // Example: stack [D3, D2, D1] pops D1, D2, then D3. A rule defined for both D1 and D3
            // ends as D3's version because D3 is applied last.
            while (!stack.isEmpty()) {
                String currentDeptSeq = (String) stack.pop();
                // dataMap is reused, so each pass must overwrite DeptSeq before its query.
                dataMap.put("DeptSeq", currentDeptSeq);
                Map deptRuleMap = sqlMap.queryForMap("rule.queryDeptRuleByType", dataMap, "ruleId");
                for (i = 0; i < branchRuleList.size(); i++) {
                    BankSysRule branchRule = (BankSysRule) branchRuleList.get(i);
                    BankSysRule deptRule = (BankSysRule) deptRuleMap.get(branchRule.getRuleId());
                    if (deptRule != null) {
                        branchRuleList.set(i, deptRule);
                    }
                }
            }
            return branchRuleList;
        } else {
            dataMap.put("DeptSeq", deptSeq);
            return sqlMap.queryForList("rule.queryDeptRuleByType", dataMap);
        }
    }
}
