/*
 * Caches product records keyed by transaction code and serves lookups from that cache while
 * holding the inherited cache lock.
 */
package com.melvitix.uibs;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.pe.cache.AutoFreshCachedData;

import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public class Trs2ProductMapping extends AutoFreshCachedData implements IJdbcTrsGroupRole{
	private String sql="product.loadProductTrs";
	private SqlMapClientOperations sqlMap;
	
	private Map cachedMap;
	public void setSql(String sql) {
		this.sql = sql;
	}
	public Map getProduct (String trsId){
		try{
			lockCache();
			// cachedMap is only assigned in updateCacheInner; a code with no entry gives null.
			return (Map)cachedMap.get(trsId);
		}finally{
			unlockCache();
		}
	}
	public String getProductIdByTrsCode(String trsCode) {
		Map product = getProduct(trsCode);
		return product == null ? null : (String) product.get("ProductId");
	}
	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}
	protected void updateCacheInner() {
		// Each row is stored under its TransCode value, and the whole map is replaced in one
		// assignment.
		cachedMap=sqlMap.queryForMap(sql,null,"TransCode");

	}

}
