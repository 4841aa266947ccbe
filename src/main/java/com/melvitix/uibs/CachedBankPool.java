/*
 * Caches Bank objects in memory, keyed by bank ID. Each inherited refresh replaces the map with
 * the rule.loadBank query result keyed on its bankId property, and lookups read it under the cache
 * lock.
 */
package com.melvitix.uibs;

import com.melvitix.pe.cache.AutoFreshCachedData;

import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 本地缓存的IB银行.
 */
public class CachedBankPool extends AutoFreshCachedData implements
		ICachedBankPool {
	
    private SqlMapClientOperations sqlMap;

    /**
     * 缓存的银行.
     */
	private Map cachedMap;
	
	/**
	 * 设置sqlMap.
	 * @param sqlMap
	 */
	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	/**
	 * {@inheritDoc}
	 */
	public Bank getResource(String bankId) {
		try {
			lockCache();
			// Null when the ID is unknown.
			return (Bank)cachedMap.get(bankId);
		} finally {
			unlockCache();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void updateCacheInner() {
		cachedMap = sqlMap.queryForMap("rule.loadBank", null, "bankId");
	}

}
