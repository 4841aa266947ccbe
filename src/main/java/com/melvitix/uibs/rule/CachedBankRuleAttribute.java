/*
 * Caches one module's BankSysRule rows at system, bank, branch and department level, and resolves
 * rules for a user or an organisation entity by falling back from specific levels to general ones.
 * The loaders query through SqlMapClientOperations and group rows into entity, then rule type,
 * then RuleTypeNode. updateCacheInner replaces these maps; afterPropertiesSet loads only the
 * organisation mappings. Single-rule lookups return the first hit in this order: user, CIF,
 * department chain, branch, bank, system. Merged-map lookups build upward from system rules and
 * overlay the more specific levels, so the specific entry wins on an equal key.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.cache.AutoFreshCachedData;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.orm.ibatis.SqlMapClientOperations;

public class CachedBankRuleAttribute extends AutoFreshCachedData implements
		InitializingBean, ICachedBankRuleAttribute {
	/**
	 * Every loader uses this, and afterPropertiesSet queries through it at once, so it must be set
	 * before that call.
	 */
	private SqlMapClientOperations sqlMap;

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Every query takes this as its parameter, so one instance caches the rules of a single
	 * module.
	 */
	private String moduleId;

	/**
	 * Maps the department sequence as a String to rule type to RuleTypeNode; it is loaded only
	 * while usingDeptRule is true.
	 */
	private Map cachedDeptRuleAttribute;

	/**
	 * Has the same shape as the department map but is keyed by branch sequence; it is loaded only
	 * in version 1 with usingBranchRule set.
	 */
	private Map cachedBranchRuleAttribute;

	/**
	 * Maps the bank sequence String to rule type to RuleTypeNode; a lookup that misses here falls
	 * through to the system map.
	 */
	private Map cachedBankRuleAttribute;

	/**
	 * Has no entity key, only rule type to RuleTypeNode; it is the last fallback for single
	 * lookups and the base of every merged map.
	 */
	private Map cachedSysRuleAttribute;

	/**
	 * Defaults to false; when false, department rules are neither loaded nor read, and department
	 * lookups go straight to the mapped branch or bank.
	 */
	private boolean usingDeptRule;

	/**
	 * Defaults to false; when false, branch lookups use only the rules of the bank the branch maps
	 * to.
	 */
	private boolean usingBranchRule;

	/**
	 * Used only in version 1; maps a branch sequence to its bank sequence. Values are read with
	 * String casts, so the query must yield Strings.
	 */
	private Map cachedBranch2BankMapping;
	/**
	 * Used only in version 1; maps a department sequence to its row map, which is read for
	 * ParentDeptSeq and BranchSeq.
	 */
	private Map cachedDept2BranchMapping;

    private boolean productMode = true;
    
    /**
     * Defaults to 1, where the chain is department to branch to bank. Version 2 chains department
     * to bank, and the branch methods throw unsupported_method. updateCacheInner rejects any other
     * value, while afterPropertiesSet treats it like 2.
     */
    private int version = 1;

	/**
	 * This is the version 2 counterpart of cachedDept2BranchMapping; its rows are read for
	 * ParentDeptSeq and BankSeq.
	 */
	private Map cachedDept2BankMapping;

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	// load Rule属性
	// BankRule/BranchRule..等
	static class RuleTypeNode {
		/**
		 * Holds every rule of one type for one entity (or for the system) by ruleId; a later row
		 * with the same ruleId replaces the earlier one.
		 */
		Map ruleIdMap = new HashMap();

		/**
		 * Maps a namespace to an inner map keyed by ruleType + "_" + localId; rules with a null
		 * namespace appear only in ruleIdMap.
		 */
		Map ruleNamespaceMap = new HashMap();
	}

	/**
	 * queryForMap with BranchSeq as key property and BankSeq as value property, so a row with
	 * BranchSeq "12" and BankSeq "1" becomes the entry "12" → "1".
	 */
	protected Map loadBankBranch() {
		return sqlMap.queryForMap("rule.loadBankBranch", moduleId,
				"BranchSeq", "BankSeq");
	}

	/**
	 * Only a key property is given, so each value is the whole result row, which callers cast to
	 * Map; the rows must carry ParentDeptSeq plus BranchSeq (version 1) or BankSeq (version 2).
	 */
	protected Map loadBankDept() {
		return sqlMap.queryForMap("rule.loadBankDept", moduleId, "DeptSeq");
	}

	/**
	 * entitySeq is keyed by its toString form, so lookups must pass that same String; for example,
	 * entitySeq 7 is found under "7".
	 */
	protected Map loadCachedBankRule() {
		List list = sqlMap.queryForList("rule.queryBankRule", moduleId);

		// 保存数据
		Map bankRules = new HashMap();

		Iterator it = list.iterator();
		while (it.hasNext()) {

			BankSysRule item = (BankSysRule) it.next();
			
			//取出信息 - 加快处理
			String bankSeq = item.getEntitySeq().toString();
			String ruleType = item.getRuleType();
			String ruleId = item.getRuleId();
			String ruleDef = item.getRuleDef();

			// For FieldFilter rules the cached bean is set here: Boolean.TRUE only for a ruleDef
			// exactly equal to "Y", and Boolean.FALSE otherwise. equals is called on ruleDef, so
			// it must be non-null for these rows.
			if (ruleType.equals("FieldFilter")) {
				//认为 cache的时候是对的 在这里不做checkfieldfilterdef
				if (ruleDef.equals("Y")){
					item.setCachedRuleBean(Boolean.TRUE);
				}else{
					item.setCachedRuleBean(Boolean.FALSE);
				}
			}
			
			// The first row of an entity creates its rule-type map, and later rows of that entity
			// reuse it.
			Map bankAttrMap = (Map) bankRules.get(bankSeq);
			if (bankAttrMap == null) {
				bankAttrMap = new HashMap();
				bankRules.put(bankSeq, bankAttrMap);
			}

			RuleTypeNode ruleTypeNode = (RuleTypeNode) bankAttrMap.get(ruleType);
			if (ruleTypeNode == null) {
				ruleTypeNode = new RuleTypeNode();
				bankAttrMap.put(ruleType, ruleTypeNode);
			}

			// Put replaces any earlier rule with the same ruleId for this entity and type, so the
			// last row returned by the query wins.
			ruleTypeNode.ruleIdMap.put(ruleId, item);

			String ruleNamespace = item.getRuleNamespace();
			if (ruleNamespace != null) {
				Map namespaceMap = (Map) ruleTypeNode.ruleNamespaceMap
						.get(ruleNamespace);
				if (namespaceMap == null) {
					namespaceMap = new HashMap();
					ruleTypeNode.ruleNamespaceMap.put(ruleNamespace,
							namespaceMap);
				}
				// The key is the type joined with localId; for example, type "Limit" with localId
				// 3 gives "Limit_3". Rules of any type stored in one namespace therefore don't
				// collide.
				namespaceMap.put(item.getRuleType() + "_" + item.getLocalId(),
						item);
			}
		}
		// The guard avoids building a string of the whole map when debug is off.
		if (log.isDebugEnabled()) {
			log.debug("load cachedBankRuleAttribute: " + bankRules);
		}
		
		return bankRules;
	}

	/**
	 * Uses the same per-row handling as loadCachedBankRule, keyed by the branch sequence String.
	 */
	protected Map loadCachedBranchRule() {

		List list = sqlMap.queryForList("rule.queryBranchRule", moduleId);

		// 保存数据
		Map branchRules = new HashMap();

		Iterator it = list.iterator();
		while (it.hasNext()) {
			BankSysRule item = (BankSysRule) it.next();

			//取出信息 - 加快处理
			String branchSeq = item.getEntitySeq().toString();
			String ruleType = item.getRuleType();
			String ruleId = item.getRuleId();
			String ruleDef = item.getRuleDef();

			if (ruleType.equals("FieldFilter")) {
				//认为 cache的时候是对的 在这里不做checkfieldfilterdef
				if (ruleDef.equals("Y")){
					item.setCachedRuleBean(Boolean.TRUE);
				}else{
					item.setCachedRuleBean(Boolean.FALSE);
				}
			}
			
			Map branchAttrMap = (Map) branchRules.get(branchSeq);
			if (branchAttrMap == null) {
				branchAttrMap = new HashMap();
				branchRules.put(branchSeq, branchAttrMap);
			}

			RuleTypeNode ruleTypeNode = (RuleTypeNode) branchAttrMap.get(ruleType);

			if (ruleTypeNode == null) {
				ruleTypeNode = new RuleTypeNode();
				branchAttrMap.put(ruleType, ruleTypeNode);
			}

			ruleTypeNode.ruleIdMap.put(ruleId, item);

			String ruleNamespace = item.getRuleNamespace();
			if (ruleNamespace != null) {
				Map namespaceMap = (Map) ruleTypeNode.ruleNamespaceMap
						.get(ruleNamespace);
				if (namespaceMap == null) {
					namespaceMap = new HashMap();
					ruleTypeNode.ruleNamespaceMap.put(ruleNamespace,
							namespaceMap);
				}
				namespaceMap.put(item.getRuleType() + "_" + item.getLocalId(),
						item);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("load cachedBranchRuleAttribute: " + branchRules);
		}
		
		return branchRules;
	}

	/**
	 * Uses the same per-row handling as loadCachedBankRule, keyed by the department sequence
	 * String.
	 */
	protected Map loadCachedDeptRule() {

		List list = sqlMap.queryForList("rule.queryDeptRule", moduleId);

		// 保存数据
		Map deptRules = new HashMap();

		Iterator it = list.iterator();
		while (it.hasNext()) {
			
			BankSysRule item = (BankSysRule) it.next();

			//取出信息 - 加快处理
			String deptSeq = item.getEntitySeq().toString();
			String ruleType = item.getRuleType();
			String ruleId = item.getRuleId();
			String ruleDef = item.getRuleDef();

			if (ruleType.equals("FieldFilter")) {
				//认为 cache的时候是对的 在这里不做checkfieldfilterdef
				if (ruleDef.equals("Y")){
					item.setCachedRuleBean(Boolean.TRUE);
				}else{
					item.setCachedRuleBean(Boolean.FALSE);
				}
			}

			Map deptAttrMap = (Map) deptRules.get(deptSeq);
			if (deptAttrMap == null) {
				deptAttrMap = new HashMap();
				deptRules.put(deptSeq, deptAttrMap);
			}

			RuleTypeNode ruleTypeNode = (RuleTypeNode) deptAttrMap.get(ruleType);

			if (ruleTypeNode == null) {
				ruleTypeNode = new RuleTypeNode();
				deptAttrMap.put(ruleType, ruleTypeNode);
			}

			ruleTypeNode.ruleIdMap.put(ruleId, item);

			String ruleNamespace = item.getRuleNamespace();
			if (ruleNamespace != null) {
				Map namespaceMap = (Map) ruleTypeNode.ruleNamespaceMap
						.get(ruleNamespace);
				if (namespaceMap == null) {
					namespaceMap = new HashMap();
					ruleTypeNode.ruleNamespaceMap.put(ruleNamespace,
							namespaceMap);
				}
				namespaceMap.put(item.getRuleType() + "_" + item.getLocalId(),
						item);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("load cachedDeptRuleAttribute: " + deptRules);
		}
		
		return deptRules;
	}

	/**
	 * Uses the same per-row handling as the entity loaders but has no entity level; the result
	 * maps rule type straight to RuleTypeNode.
	 */
	protected Map loadCachedSysRule() {

		List list = sqlMap.queryForList("rule.querySysRule", moduleId);

		Map sysRules = new HashMap();

		Iterator it = list.iterator();
		while (it.hasNext()) {
			BankSysRule item = (BankSysRule) it.next();

			//取出信息 - 加快处理
			
			String ruleType = item.getRuleType();
			String ruleId = item.getRuleId();
			String ruleDef = item.getRuleDef();
			if (ruleType.equals("FieldFilter")) {
				//认为 cache的时候是对的 在这里不做checkfieldfilterdef
				if (ruleDef.equals("Y")){
					item.setCachedRuleBean(Boolean.TRUE);
				}else{
					item.setCachedRuleBean(Boolean.FALSE);
				}
			}

			RuleTypeNode ruleTypeNode = (RuleTypeNode) sysRules.get(ruleType);
			if (ruleTypeNode == null) {
				ruleTypeNode = new RuleTypeNode();
				sysRules.put(ruleType, ruleTypeNode);
			}

			ruleTypeNode.ruleIdMap.put(ruleId, item);

			String ruleNamespace = item.getRuleNamespace();
			if (ruleNamespace != null) {

				Map namespaceMap = (Map) ruleTypeNode.ruleNamespaceMap
						.get(ruleNamespace);
				if (namespaceMap == null) {
					namespaceMap = new HashMap();
					ruleTypeNode.ruleNamespaceMap.put(ruleNamespace,
							namespaceMap);
				}
				namespaceMap.put(item.getRuleType() + "_" + item.getLocalId(),
						item);
			}

		}
		if (log.isDebugEnabled()) {
			log.debug("load cachedSysRuleAttribute: " + sysRules);
		}
		
		return sysRules;
	}

	/**
	 * This is the strict form of getResourceWithNull: when no level defines the rule, it throws
	 * PeRuntimeException Sys_Rule_Not_Set carrying the user, type and id.
	 */
	public BankSysRule getResource(IbsUser user, String ruleType, String ruleId) {
		BankSysRule rule = getResourceWithNull(user, ruleType, ruleId);
		if (rule == null) {
			throw new PeRuntimeException("Sys_Rule_Not_Set", new Object[]{user,ruleType,ruleId});
		}
		return rule;
	}
	
	/**
	 * Resolves like getResource, then on first use parses ruleDef with CsiiUtils.string2Set and
	 * stores the Set on the rule. Later calls that reach the same cached rule object get the
	 * stored Set without parsing again.
	 */
	public BankSysRule getSetRule(IbsUser user, String ruleType, String ruleId) {
		BankSysRule rule = getResource(user, ruleType, ruleId);
		Set set = (Set) rule.getCachedRuleBean();
		if (set == null) {
			String ruleDef = rule.getRuleDef();
			set = CsiiUtils.string2Set(ruleDef);
			rule.setCachedRuleBean(set);
		}
		return rule;
	}

	/**
	 * Applies the same lazy Set parsing as getSetRule, but a missing rule yields null instead of
	 * an exception.
	 */
	public BankSysRule getSetRuleWithNull(IbsUser user, String ruleType, String ruleId) {
		BankSysRule rule = getResourceWithNull(user, ruleType, ruleId);
		if (rule != null){
			Set set = (Set) rule.getCachedRuleBean();
			if (set == null) {
				String ruleDef = rule.getRuleDef();
				set = CsiiUtils.string2Set(ruleDef);
				rule.setCachedRuleBean(set);
			}
		}
		return rule;
	}		
	
	/**
	 * Returns the first hit in order: user rules, CIF rules, then the organisation chain. The user
	 * and CIF maps come from the user object and are read without lockCache.
	 */
	public BankSysRule getResourceWithNull(IbsUser user, String ruleType, String ruleId) {
		
		 //加载内存中的资源~
		Map userRules = user.getUserRules();
		// userRules is cast per type to RuleTypeNode, the shape convertList2RuleMap builds; a null
		// map skips this level.
		if (userRules != null){
			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) userRules.get(ruleType);
			if (cachedRuleTypeNode != null) {
				BankSysRule bankSysRule = (BankSysRule) cachedRuleTypeNode.ruleIdMap
						.get(ruleId);
				if (bankSysRule != null) {
					return bankSysRule;
				}
			}
		}

		 //在CIF的cache
		Map cifRules = user.getCif().getCifRules();
		// CIF rules are checked after user rules, so a user rule with the same type and id hides
		// the CIF rule.
		if (cifRules != null){
			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cifRules.get(ruleType);
			if (cachedRuleTypeNode != null) {
				BankSysRule bankSysRule = (BankSysRule) cachedRuleTypeNode.ruleIdMap
						.get(ruleId);
				if (bankSysRule != null) {
					return bankSysRule;
				}
			}
		}
		

		// A department on the CIF takes priority over its branch; the department path itself falls
		// back to the department's own branch or bank when no department rule matches.
		if (user.getCif().getDeptSeq() != null) {
			String deptSeq = user.getCif().getDeptSeq().toString();
			return getDeptRuleWithNull(deptSeq, ruleType, ruleId);
		} else {
			// In version 2 a branchSeq on the CIF is ignored, because getBranchRuleWithNull throws
			// in that version.
			if (version == 1){
				if (user.getCif().getBranchSeq() != null){
					String branchSeq = user.getCif().getBranchSeq().toString();
					return getBranchRuleWithNull(branchSeq, ruleType, ruleId);
				}else{
					// Here the CIF has neither a department nor a branch; getBankSeq is
					// dereferenced, so it must not be null.
					return getResourceWithNull(user.getCif().getBankSeq().toString(), ruleType, ruleId);
				}
			}else{
				return getResourceWithNull(user.getCif().getBankSeq().toString(), ruleType, ruleId);
			}
		}
	}

	/**
	 * Walks up the ParentDeptSeq links from deptSeq, returning the first department rule found; on
	 * a miss it falls back to the department's branch (version 1) or bank (version 2). The mapping
	 * row for deptSeq is read unconditionally, so it must exist.
	 */
	public BankSysRule getDeptRuleWithNull(String deptSeq, String ruleType, String ruleId) {
		Map deptInfoMap;
		if (version == 1){
			deptInfoMap = (Map) cachedDept2BranchMapping.get(deptSeq);
		}else{
			deptInfoMap = (Map) cachedDept2BankMapping.get(deptSeq);
		}
		//取出各个部门.branch.bank的cache
		if (usingDeptRule) {
			// The lock is held for the whole walk and released in finally, so a return from inside
			// the loop still releases it.
			try {
				lockCache();
				String currentDeptSeq = deptSeq;
				String currentParentSeq = (String) deptInfoMap.get("ParentDeptSeq");
				//最多向上查找10级部门
				int i = 0;
				while (++i <= 10 ) {
					Map cachedDeptSeqMap = (Map) cachedDeptRuleAttribute.get(currentDeptSeq);
					if (cachedDeptSeqMap != null) {
						RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedDeptSeqMap.get(ruleType);
						if (cachedRuleTypeNode != null) {
							BankSysRule bankSysRule = (BankSysRule) cachedRuleTypeNode.ruleIdMap.get(ruleId);
							if (bankSysRule != null) {
								return bankSysRule;
							}
						}
					}
					// A null or empty parent ends the chain; otherwise the parent's own mapping
					// row supplies the next link.
					if (currentParentSeq != null && currentParentSeq.length() > 0) {
						currentDeptSeq = currentParentSeq;
						Map currentDeptInfoMap;
						if (version == 1){
							currentDeptInfoMap = (Map) cachedDept2BranchMapping.get(currentDeptSeq);
						}else{
							currentDeptInfoMap = (Map) cachedDept2BankMapping.get(currentDeptSeq);
						}
						currentParentSeq = (String) currentDeptInfoMap.get("ParentDeptSeq");
					} else {
						break;
					}
				}
				// i passes 10 only when the tenth department still had a parent, that is, a chain
				// longer than 10 or one that loops. The walk just stops and falls back as if
				// nothing were found.
				if (i > 10){
					//控制一下最大迭代深度数目
					log.fatal("find a loop define in BANKDEPT table for deptseq:"+deptSeq);
				}
			} finally {
				unlockCache();
			}
		}
		// This point is reached both after a miss in the walk and when usingDeptRule is false.
		if (version == 1){
			String branchSeq = (String) deptInfoMap.get("BranchSeq");
			return getBranchRuleWithNull(branchSeq, ruleType, ruleId);
		}else{
			String bankSeq = (String) deptInfoMap.get("BankSeq");
			return getResourceWithNull(bankSeq, ruleType, ruleId);
		}
		
	}

	/**
	 * Works only in version 1: it checks the branch's own rules, then falls back through the bank
	 * lookup to system rules. An unmapped branch yields a null bankSeq, so only a system rule can
	 * then match.
	 */
	public BankSysRule getBranchRuleWithNull(String branchSeq, String ruleType,
			String ruleId) {
		if (version == 2){
			throw new PeRuntimeException("unsupported_method");
		}
		String bankSeq = (String) cachedBranch2BankMapping.get(branchSeq);
		if (usingBranchRule) {
			try {
				lockCache();
				Map cachedBranchSeqMap = (Map) cachedBranchRuleAttribute.get(branchSeq);
				if (cachedBranchSeqMap != null) {
					RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedBranchSeqMap.get(ruleType);
					if (cachedRuleTypeNode != null) {
						BankSysRule bankSysRule = (BankSysRule) cachedRuleTypeNode.ruleIdMap.get(ruleId);
						if (bankSysRule != null) {
							return bankSysRule;
						}
					}
				}
			} finally {
				unlockCache();
			}
		}
		return getResourceWithNull(bankSeq, ruleType, ruleId);

	}

	/**
	 * Merges the organisation levels, then overlays CIF rules and then user rules, so for one
	 * ruleId a user rule beats a CIF rule, which beats every organisation level. Each path starts
	 * from the fresh HashMap built by getResource(String, String), so these putAll calls never
	 * touch the cached nodes.
	 */
	public Map getResource(IbsUser user, String ruleType) {
		Map resultMap;
		if (user.getCif().getDeptSeq() != null) {
			String deptSeq = user.getCif().getDeptSeq().toString();
			resultMap = getDeptRule(deptSeq, ruleType);
		} else {
			// The branch test and version test are combined here, so in version 2 a CIF with only
			// a branch goes straight to its bank.
			if (user.getCif().getBranchSeq() != null && version == 1){
				String branchSeq = user.getCif().getBranchSeq().toString();
				resultMap = getBranchRule(branchSeq, ruleType);
			}else{
				resultMap = getResource(user.getCif().getBankSeq().toString(), ruleType);
			}
		}
		
		//在CIF的cache
		Map cifRules = user.getCif().getCifRules();
		if (cifRules != null){
			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cifRules.get(ruleType);
			if (cachedRuleTypeNode != null) {
				resultMap.putAll(cachedRuleTypeNode.ruleIdMap);
			}
		}
		
		//加载内存中的资源~
		Map userRules = user.getUserRules();
		if (userRules != null){
			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) userRules.get(ruleType);
			if (cachedRuleTypeNode != null) {
				resultMap.putAll(cachedRuleTypeNode.ruleIdMap);
			}
		}
		return resultMap;

	}

	/**
	 * Starts from the branch merge (version 1) or the bank merge (version 2). When usingDeptRule
	 * is set, it overlays department rules from the topmost ancestor down to deptSeq, so a child's
	 * rule replaces its parent's for the same ruleId.
	 */
	public Map getDeptRule(String deptSeq, String ruleType) {
		Map deptInfoMap;
		Map resultMap;
		if (version == 1){
			deptInfoMap = (Map) cachedDept2BranchMapping.get(deptSeq);
			String branchSeq = (String) deptInfoMap.get("BranchSeq");
			resultMap = getBranchRule(branchSeq, ruleType);
		}else{
			deptInfoMap = (Map) cachedDept2BankMapping.get(deptSeq);
			String bankSeq = (String) deptInfoMap.get("BankSeq");
			resultMap = getResource(bankSeq, ruleType);
		}
		if (usingDeptRule) {
			//构建部门栈, 父部门在上, 子部门规则后覆盖
			Stack stack = new Stack();
			stack.push(deptSeq);
			Map currentDeptInfoMap;
			String currentParentSeq = (String) deptInfoMap.get("ParentDeptSeq");
			int i = 0;
			while (currentParentSeq != null && currentParentSeq.length() > 0) {
				// The counter is checked before each push, so the stack holds deptSeq plus at most
				// 10 ancestors. An eleventh parent means a longer or looping chain, which is
				// logged and cut off.
				if (++i > 10){
					log.fatal("find a loop define in BANKDEPT table for deptseq:"+deptSeq);
					break;
				}
				stack.push(currentParentSeq);
				
				if (version == 1){
					currentDeptInfoMap = (Map) cachedDept2BranchMapping.get(currentParentSeq);
				}else{
					currentDeptInfoMap = (Map) cachedDept2BankMapping.get(currentParentSeq);
				}
				currentParentSeq = (String) currentDeptInfoMap.get("ParentDeptSeq");
			}
			// Parent links are followed before locking; only the reads of cachedDeptRuleAttribute
			// happen under the lock.
			try {
				lockCache();
				while (!stack.isEmpty()) {
					String currentDeptSeq = (String) stack.pop();
					Map cachedDeptSeqMap = (Map) cachedDeptRuleAttribute.get(currentDeptSeq);
					if (cachedDeptSeqMap != null) {
						RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedDeptSeqMap.get(ruleType);
						if (cachedRuleTypeNode != null) {
							resultMap.putAll(cachedRuleTypeNode.ruleIdMap);
						}
					}
				}
			} finally {
				unlockCache();
			}
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * Works only in version 1: it takes the bank-and-system merge for the branch's bank and
	 * overlays the branch's own rules when usingBranchRule is set.
	 */
	public Map getBranchRule(String branchSeq, String ruleType) {
		if (version == 2){
			throw new PeRuntimeException("unsupported_method");
		}
		String bankSeq = (String) cachedBranch2BankMapping.get(branchSeq);
		Map resultMap = getResource(bankSeq, ruleType);
		if (usingBranchRule) {
			try {
				lockCache();
				Map cachedBranchSeqMap = (Map) cachedBranchRuleAttribute.get(branchSeq);
				if (cachedBranchSeqMap != null) {
					RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedBranchSeqMap.get(ruleType);
					if (cachedRuleTypeNode != null) {
						resultMap.putAll(cachedRuleTypeNode.ruleIdMap);
					}
				}
			} finally {
				unlockCache();
			}

		}
		return resultMap;
	}

	/**
	 * This is the strict form of the bank lookup; it throws Sys_Rule_Not_Set with the bank, type
	 * and id.
	 */
	public BankSysRule getResource(String bankSeq, String ruleType, String ruleId) {
		BankSysRule rule = getResourceWithNull(bankSeq, ruleType, ruleId);
		if (rule == null) {
			throw new PeRuntimeException("Sys_Rule_Not_Set", new Object[]{bankSeq,ruleType,ruleId});
		}
		return rule;
	}

	/**
	 * Reads system rules only, skipping every entity level, and throws Sys_Rule_Not_Set when the
	 * rule is absent.
	 */
	public BankSysRule getSysResource(String ruleType, String ruleId) {
		BankSysRule rule = getSysResourceWithNull(ruleType, ruleId);
		if (rule == null) {
			throw new PeRuntimeException("Sys_Rule_Not_Set", new Object[]{ruleType,ruleId});
		}
		return rule;
	}

	/**
	 * Returns null when either the type or the id is unknown at system level.
	 */
	public BankSysRule getSysResourceWithNull(String ruleType, String ruleId) {
		try {
			lockCache();

			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedSysRuleAttribute.get(ruleType);
			if (cachedRuleTypeNode == null)
				return null;

			return (BankSysRule) cachedRuleTypeNode.ruleIdMap.get(ruleId);
		} finally {
			unlockCache();
		}
	}

	/**
	 * This is the bank-keyed twin of the user-based getSetRule; the parsed Set is stored on the
	 * cached rule it returns.
	 */
	public BankSysRule getSetRule(String bankSeq, String ruleType, String ruleId) {
		BankSysRule rule = getResource(bankSeq, ruleType, ruleId);
		Set set = (Set) rule.getCachedRuleBean();
		if (set == null) {
			String ruleDef = rule.getRuleDef();
			set = CsiiUtils.string2Set(ruleDef);
			rule.setCachedRuleBean(set);
		}
		return rule;
	}

	/**
	 * Returns null instead of throwing when neither the bank nor the system level defines the
	 * rule.
	 */
	public BankSysRule getSetRuleWithNull(String bankSeq, String ruleType, String ruleId) {
		BankSysRule rule = getResourceWithNull(bankSeq, ruleType, ruleId);
		if (rule != null){
			Set set = (Set) rule.getCachedRuleBean();
			if (set == null) {
				String ruleDef = rule.getRuleDef();
				set = CsiiUtils.string2Set(ruleDef);
				rule.setCachedRuleBean(set);
			}
		}
		return rule;
	}		

	/**
	 * Checks the bank level first, then the system level. An unknown bankSeq, or a bank without
	 * rules of this type, goes straight to system rules. Both reads share one lock hold.
	 */
	public BankSysRule getResourceWithNull(String bankSeq, String ruleType, String ruleId) {
			try {
				lockCache();

				Map cachedBankSeqMap = (Map) cachedBankRuleAttribute.get(bankSeq);
				RuleTypeNode cachedRuleTypeNode;
				BankSysRule bankSysRule;
				if (cachedBankSeqMap != null) {
					cachedRuleTypeNode = (RuleTypeNode) cachedBankSeqMap.get(ruleType);
					if (cachedRuleTypeNode != null) {
						bankSysRule = (BankSysRule) cachedRuleTypeNode.ruleIdMap.get(ruleId);
						if (bankSysRule != null) {
							return bankSysRule;
						}
					}

				}
				cachedRuleTypeNode = (RuleTypeNode) cachedSysRuleAttribute.get(ruleType);
				if (cachedRuleTypeNode == null)
					return null;

				return (BankSysRule) cachedRuleTypeNode.ruleIdMap.get(ruleId);
			} finally {
				unlockCache();
			}
	}

	/**
	 * Every merged map starts here: the system rules of the type are copied into a new HashMap and
	 * the bank's rules are overlaid. A bank rule replaces a system rule with the same ruleId, and
	 * the copy keeps callers' later overlays out of the cache.
	 */
	public Map getResource(String bankSeq, String ruleType) {
			try {
				lockCache();

				RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedSysRuleAttribute.get(ruleType);
				Map resultMap;
				if (cachedRuleTypeNode != null) {
					resultMap = new HashMap(cachedRuleTypeNode.ruleIdMap);
				} else {
					resultMap = new HashMap();
				}

				Map cachedBankSeqMap = (Map) cachedBankRuleAttribute.get(bankSeq);
				if (cachedBankSeqMap != null) {
					RuleTypeNode cachedBankRuleTypeNode = (RuleTypeNode) cachedBankSeqMap
							.get(ruleType);
					if (cachedBankRuleTypeNode != null) {
						resultMap.putAll(cachedBankRuleTypeNode.ruleIdMap);
					}
				}
				return resultMap;
			} finally {
				unlockCache();
			}
	}

	/**
	 * Performs the same system-then-bank merge as getResource(String, String), but over namespace
	 * maps, whose keys are ruleType + "_" + localId rather than ruleId. It always returns a new
	 * map, which is empty when nothing matches.
	 */
	public Map getResourceByNamespace(String bankSeq, String ruleType,
			String ruleNamespace) {
			try {
				lockCache();

				RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedSysRuleAttribute
						.get(ruleType);
				Map resultMap = new HashMap();
				if (cachedRuleTypeNode != null) {
					Map namespaceMap = (Map) cachedRuleTypeNode.ruleNamespaceMap
							.get(ruleNamespace);
					if (namespaceMap != null) {
						resultMap.putAll(namespaceMap);
					}
				}

				Map cachedBankSeqMap = (Map) cachedBankRuleAttribute
						.get(bankSeq);
				if (cachedBankSeqMap != null) {
					RuleTypeNode cachedBankRuleTypeNode = (RuleTypeNode) cachedBankSeqMap
							.get(ruleType);
					if (cachedBankRuleTypeNode != null) {
						Map namespaceMap = (Map) cachedBankRuleTypeNode.ruleNamespaceMap
								.get(ruleNamespace);
						if (namespaceMap != null) {
							resultMap.putAll(namespaceMap);
						}
					}
				}
				return resultMap;
			} finally {
				unlockCache();
			}
	}

	/**
	 * This is the namespace counterpart of getResource(IbsUser, String): it merges the
	 * organisation levels, then overlays CIF and then user namespace entries, with the user's
	 * entries winning on equal keys.
	 */
	public Map getResourceByNamespace(IbsUser user, String ruleType,
			String ruleNamespace) {
		Map resultMap;
		if (user.getCif().getDeptSeq() != null) {
			String deptSeq = user.getCif().getDeptSeq().toString();
			resultMap = getDeptRuleByNamespace(deptSeq, ruleType, ruleNamespace);
		} else {
			if (user.getCif().getBranchSeq() != null && version == 1){
				String branchSeq = user.getCif().getBranchSeq().toString();
				resultMap = getBranchRuleByNamespace(branchSeq, ruleType, ruleNamespace);
			}else{
				resultMap = getResourceByNamespace(user.getCif().getBankSeq().toString(), ruleType, ruleNamespace);
			}
		}
		//在CIF的cache
		Map cifRules = user.getCif().getCifRules();
		if (cifRules != null){
			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cifRules.get(ruleType);
			if (cachedRuleTypeNode != null) {
				Map namespaceMap = (Map) cachedRuleTypeNode.ruleNamespaceMap
				.get(ruleNamespace);
				if (namespaceMap != null) {
					resultMap.putAll(namespaceMap);
				}
			}
		}
				
		//加载内存中的资源~
		Map userRules = user.getUserRules();
		if (userRules != null){
			RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) userRules.get(ruleType);
			if (cachedRuleTypeNode != null) {
				Map namespaceMap = (Map) cachedRuleTypeNode.ruleNamespaceMap
				.get(ruleNamespace);
				if (namespaceMap != null) {
					resultMap.putAll(namespaceMap);
				}
			}
		}
		return resultMap;

	}

	/**
	 * This is the namespace counterpart of getDeptRule, with the same ancestor stack, the same cap
	 * of 10 ancestors and the same parent-first overlay order.
	 */
	public Map getDeptRuleByNamespace(String deptSeq, String ruleType,
			String ruleNamespace) {
		Map deptInfoMap;
		Map resultMap;
		if (version == 1){
			deptInfoMap = (Map) cachedDept2BranchMapping.get(deptSeq);
			String branchSeq = (String) deptInfoMap.get("BranchSeq");
			resultMap = getBranchRuleByNamespace(branchSeq, ruleType, ruleNamespace);
		}else{
			deptInfoMap = (Map) cachedDept2BankMapping.get(deptSeq);
			String bankSeq = (String) deptInfoMap.get("BankSeq");
			resultMap = getResourceByNamespace(bankSeq, ruleType, ruleNamespace);
		}
		if (usingDeptRule) {
			Stack stack = new Stack();
			stack.push(deptSeq);
			Map currentDeptInfoMap;
			String currentParentSeq = (String) deptInfoMap.get("ParentDeptSeq");
			int i = 0;
			while (currentParentSeq != null && currentParentSeq.length() > 0) {
				if (++i > 10){
					log.fatal("find a loop define in BANKDEPT table for deptseq:"+deptSeq);
					break;
				}
				stack.push(currentParentSeq);
				if (version == 1){
					currentDeptInfoMap = (Map) cachedDept2BranchMapping.get(currentParentSeq);
				}else{
					currentDeptInfoMap = (Map) cachedDept2BankMapping.get(currentParentSeq);
				}
				currentParentSeq = (String) currentDeptInfoMap.get("ParentDeptSeq");
			}
			try {
				lockCache();
				while (!stack.isEmpty()) {
					String currentDeptSeq = (String) stack.pop();
					Map cachedDeptSeqMap = (Map) cachedDeptRuleAttribute.get(currentDeptSeq);
					if (cachedDeptSeqMap != null) {
						RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedDeptSeqMap.get(ruleType);
						if (cachedRuleTypeNode != null) {
							Map namespaceMap = (Map) cachedRuleTypeNode.ruleNamespaceMap.get(ruleNamespace);
							if (namespaceMap != null) {
								resultMap.putAll(namespaceMap);
							}
						}
					}
				}
			} finally {
				unlockCache();
			}
			return resultMap;
		}else{
			return resultMap;
		}
	}

	/**
	 * Works only in version 1: it takes the namespace merge for the branch's bank and overlays the
	 * branch's own namespace entries when usingBranchRule is set.
	 */
	public Map getBranchRuleByNamespace(String branchSeq, String ruleType,
			String ruleNamespace) {
		if (version == 2){
			throw new PeRuntimeException("unsupported_method");
		}
		String bankSeq = (String) cachedBranch2BankMapping.get(branchSeq);
		Map resultMap = getResourceByNamespace(bankSeq, ruleType, ruleNamespace);

		if (usingBranchRule) {
			try {
				lockCache();
				Map cachedBranchSeqMap = (Map) cachedBranchRuleAttribute.get(branchSeq);
				if (cachedBranchSeqMap != null) {
					RuleTypeNode cachedRuleTypeNode = (RuleTypeNode) cachedBranchSeqMap.get(ruleType);
					if (cachedRuleTypeNode != null) {
						Map namespaceMap = (Map) cachedRuleTypeNode.ruleNamespaceMap.get(ruleNamespace);
						if (namespaceMap != null) {
							resultMap.putAll(namespaceMap);
						}
					}
				}
			} finally {
				unlockCache();
			}
		}
		return resultMap;
	}

	/**
	 * Reloads the maps for the configured version: the mapping tables first, then department,
	 * branch, bank and system rules. Each field is replaced by a newly built map rather than
	 * changed in place. Department and branch rules are reloaded only while their flags are on.
	 */
	protected void updateCacheInner() {
		if (version == 2){
			log.info("load BankDept");
			cachedDept2BankMapping = loadBankDept();
			if (usingDeptRule) {
				log.info("load dept Rule");
				cachedDeptRuleAttribute = loadCachedDeptRule();
			}
			log.info("load bank Rule");
			cachedBankRuleAttribute = loadCachedBankRule();

			log.info("load sys Rule");
			cachedSysRuleAttribute = loadCachedSysRule();
		}else if (version == 1){
			log.info("load BankBranch");
			cachedBranch2BankMapping = loadBankBranch();
			log.info("load BankDept");
			cachedDept2BranchMapping = loadBankDept();
			if (usingDeptRule) {
				System.err.println("load dept Rule");
				cachedDeptRuleAttribute = loadCachedDeptRule();
			}
			if (usingBranchRule) {
				log.info("load branch Rule");
				cachedBranchRuleAttribute = loadCachedBranchRule();
			}
	
			log.info("load bank Rule");
			cachedBankRuleAttribute = loadCachedBankRule();
	
			log.info("load sys Rule");
			cachedSysRuleAttribute = loadCachedSysRule();
		}else{
			// Any version other than 1 or 2 fails the reload here.
			throw new PeRuntimeException("unsupport_uibs_version");
		}
	}

	public boolean isUsingBranchRule() {
		return usingBranchRule;
	}

	public void setUsingBranchRule(boolean usingBranchRule) {
		this.usingBranchRule = usingBranchRule;
	}

	/**
	 * Delegates to convertList2RuleMap, with the same result shape.
	 */
	public static Map convertUserRule(List list) {
		return convertList2RuleMap(list);
	}

	/**
	 * Groups any list of rules into rule type to RuleTypeNode, the shape read from user and CIF
	 * rule maps and used by the system cache. It applies the same FieldFilter handling,
	 * duplicate-id rule and namespace keys as the loaders.
	 */
	public static Map convertList2RuleMap(List list) {
		Map cachedRuleAttribute = new HashMap();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			BankSysRule item = (BankSysRule) it.next();

			//取出信息 - 加快处理
			
			String ruleType = item.getRuleType();
			String ruleId = item.getRuleId();
			String ruleDef = item.getRuleDef();
			if (ruleType.equals("FieldFilter")) {
				//认为 cache的时候是对的 在这里不做checkfieldfilterdef
				if (ruleDef.equals("Y")){
					item.setCachedRuleBean(Boolean.TRUE);
				}else{
					item.setCachedRuleBean(Boolean.FALSE);
				}
			}

			RuleTypeNode ruleTypeNode = (RuleTypeNode) cachedRuleAttribute
					.get(ruleType);
			if (ruleTypeNode == null) {
				ruleTypeNode = new RuleTypeNode();
				cachedRuleAttribute.put(ruleType, ruleTypeNode);
			}

			ruleTypeNode.ruleIdMap.put(ruleId, item);

			String ruleNamespace = item.getRuleNamespace();
			if (ruleNamespace != null) {
				Map namespaceMap = (Map) ruleTypeNode.ruleNamespaceMap
						.get(ruleNamespace);
				if (namespaceMap == null) {
					namespaceMap = new HashMap();
					ruleTypeNode.ruleNamespaceMap.put(ruleNamespace,
							namespaceMap);
				}
				namespaceMap.put(item.getRuleType() + "_" + item.getLocalId(),
						item);
			}
		}
		return cachedRuleAttribute;
	}

	public void setUsingDeptRule(boolean usingDeptRule) {
		this.usingDeptRule = usingDeptRule;
	}
	

	/**
	 * Spring calls this after setting properties, so version and sqlMap must be set by then. It
	 * loads only the organisation mappings, not rules. A load failure is logged and rethrown, so
	 * the bean fails to initialise.
	 */
	public void afterPropertiesSet() throws Exception {
		try{
			// Every version other than 1 loads the version 2 department-to-bank mapping.
			if (version == 1){
				cachedBranch2BankMapping = loadBankBranch();
				cachedDept2BranchMapping = loadBankDept();
			}else{
				cachedDept2BankMapping = loadBankDept();
			}
		}catch(Exception e){
			//log something
			log.error("afterPropertiesSet",e);
			//then raise the exception
			throw e;
		}
	}

	public boolean isProductMode() {
		return productMode;
	}

	public void setProductMode(boolean productMode) {
		this.productMode = productMode;
	}

	/**
	 * This decides which mappings afterPropertiesSet loads and which hierarchy every lookup
	 * follows.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

}
