/*
 * Checks that a field value fully matches a regular expression taken from a "StylePattern" rule,
 * returning the value on a match and throwing a validation error otherwise. The rule is looked up
 * by "<product or transaction>.<field>" and then by the bare field name. The lookup uses the
 * current user or, without one, the bank given by BankId. The "rulePattern" attribute is the last
 * source. The expression text is turned into a Pattern through PatternPool before matching.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.common.util.regex.PatternPool;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字段正则匹配检查器
 */
public class RuleRegexPattern extends AbstractValidator {

    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private ICachedBankPool cachedBankPool;

    private IJdbcTrsGroupRole rolePool;

    private static Map patterns = new Hashtable();

    /**
     * 实现了字段的检查。对于用户相关的，优先根据用户相关的Field和Role进行检查（取第一个有效的规则)。 当字段值匹配rules配置的正则表达式时返回字段值, 否则抛出检查异常。
     * 
     * @param name 当前字段的名称
     * @param value 当前字段的值
     * @param attributes 检查器的附加参数(在规则都没有配置时，可以通过“rulePattern”配置正则式)
     * @param message 检查不通过时的消息
     * @param context 上下文
     * @return Object 检查通过时返回字段值
     * @throws ValidationException
     */
    public Object validate(String name, Object value, Map attributes, String message, Context context)
            throws ValidationException {

        // 跳过qualifiedName中的“.xx.xx.”
        String fieldName = name;
        // Keeps only the segment after the last dot, e.g. "form.acct.mobile" becomes "mobile".
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            fieldName = name.substring(index + 1);
        }

        String patternStr = null;
        BankSysRule bankSysRule;

        String trsId = context.getTransactionId();
        String productId = rolePool.getProductIdByTrsCode(trsId);
        // The qualified id uses the product id when the transaction maps to one, otherwise the
        // transaction id, e.g. "P01.mobile".
        String ruleId = new StringBuffer(((productId == null) ? trsId : productId)).append('.').append(fieldName)
                .toString();

        /* 用户管理 */
        IbsUser user = (IbsUser) context.getUser();

        if (user != null) {
            bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "StylePattern", ruleId);
            // Falls back to a rule keyed by the bare field name, which applies across
            // transactions.
            if (bankSysRule == null) {
                bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "StylePattern",
                        fieldName);
            }
        } else {
            // Without a user, BankId must be present and known to the bank pool, or a runtime
            // exception is thrown.
            String bankId = context.getString("BankId");
            if (bankId == null)
                throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context
                        .getTransactionId() });
            Bank bank = cachedBankPool.getResource(bankId);
            if (bank == null)
                throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
            String bankSeq = bank.getBankSeq().toString();

            bankSysRule = cachedBankRuleAttribute
                    .getResourceWithNull(bankSeq, "StylePattern", ruleId);
            if (bankSysRule == null) {
                bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "StylePattern",
                        fieldName);
            }
        }

        // A rule found in the cache wins over the attribute, and its definition is trimmed first.
        if (bankSysRule != null)
            patternStr = bankSysRule.getRuleDef().trim();
        else if (attributes != null) {
            patternStr = (String) attributes.get("rulePattern");
        }

        // A missing expression is reported through error() with the key "pattern_is_not_defined"
        // and the short field name.
        if (patternStr == null)
            throw error("pattern_is_not_defined", new Object[] { fieldName });

        Pattern pattern = PatternPool.getPattern(patternStr);
        // matches() requires the whole string to match: "\\d{6}" accepts "123456" but rejects
        // "1234567" and "a123456". Non-string values are matched by their toString().
        Matcher matcher = pattern.matcher(value.toString());

        if (!matcher.matches()) {
            // The message receives only the full field name.
            throw error(message, new Object[] { name });
        }

        return value;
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
