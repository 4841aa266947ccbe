/*
 * Enforces that a required field is not blank, and lets an empty optional field end its chain of
 * checks. A "StyleRequired" rule decides whether the field is required. It is looked up first by
 * "<product or transaction>.<field>" and then by the bare field name, using the user if present or
 * the bank given by BankId. With no rule, the "ruleRequired" attribute is consulted, and the
 * default is required. The lookup runs before the value is examined, so a missing or unknown bank
 * raises an error even for filled fields.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.AbstractBreakableValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;

import java.util.Map;

/**
 * 字段必输检查器
 */
public class RuleRequired extends AbstractBreakableValidator {

    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private ICachedBankPool cachedBankPool;

    private IJdbcTrsGroupRole rolePool;

    /**
     * 实现了字段的检查。对于用户相关的，优先根据用户相关的Field和Role进行检查（取第一个有效的规则)。 当字段值为空且为必输时，抛出检查异常；为空且非必输时返回true；不为空时返回false。
     * <p>
     * 其中,为空检查中包括非字符串转换为字符串后进行trim()检查，包括字符串trim()检查。
     * 
     * @param name 当前字段的名称
     * @param value 当前字段的值
     * @param attributes 检查器的附加参数(当不存在配置时，“ruleRequired”默认为true，会进行此项检查)
     * @param message 检查不通过时的消息
     * @param context 上下文
     * @return boolean 字段为空且非必输时返回true(跳过后续检查)，否则返回false
     * @throws ValidationException
     */
    public boolean validate(String name, Object value, Map attributes, String message, Context context)
            throws ValidationException {

        // 跳过qualifiedName中的“.xx.xx.”
        String fieldName = name;
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            fieldName = name.substring(index + 1);
        }

        String trsId = context.getTransactionId();
        String productId = rolePool.getProductIdByTrsCode(trsId);
        // For example, product "P01" and field "name" give "P01.name"; with no product, the
        // transaction id replaces it.
        String ruleId = new StringBuffer(((productId == null) ? trsId : productId)).append('.').append(fieldName)
                .toString();

        // The field stays required unless a rule or attribute says exactly "false"; "False", "no"
        // or an absent attribute leave it required.
        boolean required = true;

        /* 用户管理 */
        IbsUser user = (IbsUser) context.getUser();

        if (user != null) {
            BankSysRule bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "StyleRequired",
                    ruleId);
            if (bankSysRule == null) {
                // A rule keyed by the bare field name acts as a default across transactions when
                // no qualified rule exists.
                bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "StyleRequired",
                        fieldName);
            }

            if (bankSysRule == null) {
                // 检查字段中是否存在配置参数
                if (attributes != null) {
                    String ruleRequired = (String) attributes.get("ruleRequired");
                    // 当不存在配置时，“ruleRequired”为false，则不为必输
                    if ("false".equals(ruleRequired)) {
                        required = false;
                    }
                }
            } else {
                // A rule, when present, overrides the attribute entirely. Its definition is
                // compared untrimmed, so " false" keeps the field required.
                String ruleDef = bankSysRule.getRuleDef();
                if (ruleDef.equals("false")) {
                    required = false;
                }
            }
        } else {
            // Without a user, the bank must be named by BankId and known to the pool, or a runtime
            // exception is thrown.
            String bankId = context.getString("BankId");
            if (bankId == null)
                throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context
                        .getTransactionId() });
            Bank bank = cachedBankPool.getResource(bankId);
            if (bank == null)
                throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
            // Rules on this path are keyed by the bank's sequence number.
            String bankSeq = bank.getBankSeq().toString();

            BankSysRule bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq,
                    "StyleRequired", ruleId);
            if (bankSysRule == null) {
                bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "StyleRequired",
                        fieldName);
            }

            if (bankSysRule == null) {
                // 检查字段中是否存在配置参数
                if (attributes != null) {
                    String ruleRequired = (String) attributes.get("ruleRequired");
                    // 当不存在配置时，“ruleRequired”为false，则不为必输
                    if ("false".equals(ruleRequired)) {
                        required = false;
                    }
                }
            } else {
                String ruleDef = bankSysRule.getRuleDef();
                if (ruleDef.equals("false")) {
                    required = false;
                }
            }
        }

        String valueStr;
        // Strings are used as they are and null stays null; other objects are checked through
        // their toString().
        if ((value instanceof String) || (value == null))
            valueStr = (String) value;
        else
            valueStr = value.toString();

        // Blank means null or only whitespace: "  " counts as empty, while " a " does not.
        if (valueStr == null || valueStr.trim().length() == 0) {
            // An empty required field throws with the full field name. An empty optional field
            // returns true so the rest of this field's checks are skipped.
            if (required)
                throw error(message, new Object[] { name });
            else
                return true;
        }

        // Non-empty values continue to the next check whether or not the field is required.
        return false;
    }

    public void setCachedBankPool(ICachedBankPool cachedBankPool) {
        this.cachedBankPool = cachedBankPool;
    }

    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }

    public void setRolePool(IJdbcTrsGroupRole rolePool) {
        this.rolePool = rolePool;
    }
}
