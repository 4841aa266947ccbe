package com.melvitix.uibs;

import java.util.Map;

/**
 * 账户产品属性查询.
 */
public interface ICachedBankAcTypeAttribute {
    /**
     * 查询指定产品ID
     * @param bankAcType 产品ID
     * @return  属性映射，map的key为属性名称，value为属性值
     */
    public Map getResource(String bankAcType);
}
