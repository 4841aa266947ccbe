/*
 * Decides, per field, whether the remaining checks in a breakable validation chain are skipped,
 * using a "FieldFilter" rule looked up by a field id qualified with the product or transaction.
 * The rule source is the logged-in user when there is one. Otherwise it is the bank named by the
 * context's BankId, resolved to its sequence number through the bank pool. When a rule exists its
 * definition decides, and when none exists the "ruleFilter" attribute decides. The three
 * collaborators are injected through setters and all must be set before validate runs.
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
 * 字段检查器
 */
public class RuleFilter extends AbstractBreakableValidator {

    /**
     * Rule cache, queried with either a user or a bank sequence plus a rule type and a rule id.
     */
    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private ICachedBankPool cachedBankPool;

    /**
     * Maps a transaction code to its product id, so one rule can serve every transaction of a
     * product.
     */
    private IJdbcTrsGroupRole rolePool;

    /**
     * 实现了字段的检查。存在配置时，规则定义为“Y”返回false，否则返回true；不存在配置时，“ruleFilter”为“N”返回true，否则返回false。
     * 
     * @param name 当前字段的名称
     * @param value 当前字段的值
     * @param attributes 检查器的附加参数(当不存在配置时，“ruleFilter”为“N”，则跳过此检查)
     * @param message 检查不通过时的消息
     * @param context 上下文
     * @return boolean 跳过后续检查返回true，否则返回false
     * @throws ValidationException
     */
    public boolean validate(String name, Object value, Map attributes, String message, Context context)
            throws ValidationException {

        // 跳过qualifiedName中的“.xx.xx.”
        String fieldName = name;
        // Only the text after the last dot is used, e.g. "form.acct.amount" gives "amount"; a name
        // with no dot is kept whole.
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            fieldName = name.substring(index + 1);
        }

        String trsId = context.getTransactionId();
        String productId = rolePool.getProductIdByTrsCode(trsId);
        // The rule id is "<product>.<field>" when the transaction maps to a product, else
        // "<transaction>.<field>", e.g. "P01.amount" or "T100.amount". No second lookup by the
        // bare field name is made here.
        String ruleId = new StringBuffer(((productId == null) ? trsId : productId)).append('.').append(fieldName)
                .toString();

        /* 用户管理 */
        IbsUser user = (IbsUser) context.getUser();

        // A user takes priority; the BankId path below runs only for contexts without a user.
        if (user != null) {
            BankSysRule bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "FieldFilter",
                    ruleId);

            if (bankSysRule == null) {
                // 检查字段中是否存在配置参数
                if (attributes != null) {
                    String ruleFilter = (String) attributes.get("ruleFilter");
                    // 当不存在配置时，“ruleFilter”为“N”，则跳过此检查
                    if ("N".equals(ruleFilter)) {
                        return true;
                    }
                }
                // 当不存在配置且“ruleFilter”不为“N”时，则不跳过此检查
                return false;
            }

            String ruleDef = bankSysRule.getRuleDef();
            // Only an exact "Y" returns false so checking continues; any other definition, e.g.
            // "N" or "y", returns true and skips the remaining checks.
            if (ruleDef.equals("Y")) {
                return false;
            }

            return true;

        }

        // Without a user the bank must be identifiable; a missing BankId, or one the pool does not
        // know, is a runtime error rather than a validation failure.
        String bankId = context.getString("BankId");
        if (bankId == null)
            throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context
                    .getTransactionId() });
        Bank bank = cachedBankPool.getResource(bankId);
        if (bank == null)
            throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
        // Rules on this path are keyed by the bank's sequence number as a string.
        String bankSeq = bank.getBankSeq().toString();

        BankSysRule bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "FieldFilter",
                ruleId);

        if (bankSysRule == null) {
            // 检查字段中是否存在配置参数
            if (attributes != null) {
                String ruleFilter = (String) attributes.get("ruleFilter");
                // 当不存在配置时，“ruleFilter”为“N”，则跳过此检查
                if ("N".equals(ruleFilter)) {
                    return true;
                }
            }
            // 当不存在配置且“ruleFilter”不为“N”时，则不跳过此检查
            return false;
        }

        String ruleDef = bankSysRule.getRuleDef();
        // Same decision as in the user branch: an exact "Y" continues checking, anything else
        // skips.
        if (ruleDef.equals("Y")) {
            return false;
        }

        return true;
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
