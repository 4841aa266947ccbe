/*
 * Keeps bank account type attributes in memory, grouped by account type, and serves lookups from
 * that map. The refresh hook inherited from AutoFreshCachedData rebuilds the whole map from a SQL
 * map query, and reads take the cache lock around the map access.
 */
package com.melvitix.uibs;

import com.melvitix.pe.cache.AutoFreshCachedData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 以内存方式存储的银行账户属性.
 */
public class CachedBankAcTypeAttribute extends AutoFreshCachedData implements ICachedBankAcTypeAttribute{

    private SqlMapClientOperations sqlMap;
    
    /**
     * 本地缓存的账户属性.
     */
    private Map cachedAcTypeAttribute;
    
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
    protected void updateCacheInner() {
        List list = sqlMap.queryForList("common.loadBankAcTypeAttr", null);
        // Each refresh starts from a new map, so types missing from the latest query are no longer
        // found after it.
        cachedAcTypeAttribute = new HashMap();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Map item = (Map)it.next();
            String bankAcType = (String)item.get("BankAcType");
            // Rows arrive flat as type, name and value; for example two rows for type A with names
            // X and Y end up as A mapped to {X, Y}. A later row with the same type and name
            // overwrites the earlier value.
            Map acAttrMap = (Map) cachedAcTypeAttribute.get(bankAcType);
            if (acAttrMap == null) {
                acAttrMap = new HashMap();
                cachedAcTypeAttribute.put(bankAcType, acAttrMap);
            }
            acAttrMap.put(item.get("AttrName"), item.get("AttrValue"));
        }

        if (log.isDebugEnabled()) {
            log.debug("load: " + cachedAcTypeAttribute);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public Map getResource(String bankAcType) {
        try {
            lockCache();
            // Returns null when the type was not loaded.
            return (Map) cachedAcTypeAttribute.get(bankAcType);
        } finally {
            unlockCache();
        }
    }

}
