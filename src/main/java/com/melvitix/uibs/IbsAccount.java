/*
 * Account value object extending AccountImpl with naming, product type, organisation identifiers
 * and a product attribute map. The attribute map is copied when set, with its AcType entry
 * dropped, and isPaycodeEnabled reads the PayCodeEnabled flag from it.
 */
package com.melvitix.uibs;

import com.melvitix.ibs.AccountImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展{@link AccountImpl}，添加的属性.
 */
public class IbsAccount extends AccountImpl {

    private static final long serialVersionUID = -7418944996944019545L;

    /**
     * 名称.
     */
    private String name;
    
    /**
     * 别名.
     */
    private String aliasName = "";
    
    /**
     * 账户序号.
     */
    private Object acSeq;
    
    /**
     * 产品ID.
     */
    private String bankAcType;
    
    /**
     * 产品属性.
     */
    private Map attributes;
    
    /**
     * 附卡号.
     */
    private String subCifNo;
    
    /**
     * 部门号.
     */
    private String deptId;
    
    /**
     * 分行号.
     */
    private String branchId;
    
    /**
     * 银行号.
     */
    private String bankId;
    
    /**
     * 部门序号.
     */
    private Object deptSeq;
    
    /**
     * 获取名称.
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * 设置名称.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取别名.
     * @return {@link #aliasName}
     */
    public String getAliasName() {
        return aliasName;
    }

    /**
     * Null is ignored, so the alias keeps its previous value, starts as the empty string and is
     * never null.
     */
    public void setAliasName(String aliasName) {
        if (aliasName != null) {
            this.aliasName = aliasName;
        }
    }

    public Object getAcSeq() {
        return acSeq;
    }

    public void setAcSeq(Object acSeq) {
        this.acSeq = acSeq;
    }

    public String getBankAcType() {
        return bankAcType;
    }

    public void setBankAcType(String bankAcType) {
        this.bankAcType = bankAcType;
    }

    /**
     * Returns the held map itself, so changes made by the caller alter this account's attributes.
     */
    public Map getAttributes() {
        return attributes;
    }

    public void setAttributes(Map attributes) {
        // attributes must not be null, since the HashMap copy constructor throws
        // NullPointerException on null. The copy means later changes to the caller's map do not
        // reach this account, and AcType is removed only from the copy.
        Map map = new HashMap(attributes);
        map.remove("AcType");
        this.attributes = map;
    }

    public String getSubCifNo() {
        return subCifNo;
    }

    public void setSubCifNo(String subCifNo) {
        this.subCifNo = subCifNo;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }
    
  /**
   * 判断是否签订免密约定.
   * @return 是否签订
   */
  public boolean isPaycodeEnabled() {
    // True only for exactly "Y"; "y", "N", a missing entry or unset attributes all give false, and
    // a non-String value fails with ClassCastException.
    if (attributes != null) {
      String payCodeEnabled = (String) attributes.get("PayCodeEnabled");
      if (payCodeEnabled != null) {
        if (payCodeEnabled.equals("Y")) {
          return true;
        }        
      }           
    }
    return false;
  }

    /**
     * 获取部门序号.
     * @return {@link #deptSeq}
     */
    public Object getDeptSeq() {
        return deptSeq;
    }
    
    /**
     * 设置部门序号.
     * @param deptSeq
     */
    public void setDeptSeq(Object deptSeq) {
        this.deptSeq = deptSeq;
    }

}
