/*
 * Checks that a field value's byte length lies within a configured range, throwing a validation
 * error when it does not and returning the value unchanged when it fits. A "StyleLength" rule is
 * looked up first by the qualified id "<product or transaction>.<field>" and then by the bare
 * field name. The lookup uses the user if present, or else the bank given by BankId. The
 * "ruleLength" attribute is used only when neither lookup finds a rule. The range text is parsed
 * into a minimum and maximum, and the value is encoded in the charset mapped from the context
 * locale before its bytes are counted.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.Locale2Charset;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 字段长度检查器
 */
public class RuleLength extends AbstractValidator {

    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private ICachedBankPool cachedBankPool;

    private IJdbcTrsGroupRole rolePool;

    /**
     * 实现了字段的检查。对于用户相关的，优先根据用户相关的Field和Role进行检查（取第一个有效的规则)。 当字段值的字节长度与rules配置的中定义的长度不相符(大于等于
     * 第一个值 并且 小于等于第二个值，第二个值不大于0时不限上限)时，抛出检查异常，否则返回字段值。规则的定义是: 规则通过逗号隔开，包括两个数字。如果只有一个数字定义，则代表FieldLength的eq条件。
     * 
     * @param name 当前字段的名称
     * @param value 当前字段的值
     * @param attributes 检查器的附加参数(不存在配置时，取“ruleLength”作为长度规则)
     * @param message 检查不通过时的消息
     * @param context 上下文
     * @return Object 检查通过时返回字段值
     * @throws ValidationException
     */
    public Object validate(String name, Object value, Map attributes, String message, Context context)
            throws ValidationException {

        // 跳过qualifiedName中的“.xx.xx.”
        String fieldName = name;
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            fieldName = name.substring(index + 1);
        }

        String lenStr = null;
        BankSysRule bankSysRule;

        String trsId = context.getTransactionId();
        String productId = rolePool.getProductIdByTrsCode(trsId);
        // For example, product "P01" and field "amount" give "P01.amount"; when the product is
        // null the transaction id takes its place.
        String ruleId = new StringBuffer(((productId == null) ? trsId : productId)).append('.').append(fieldName)
                .toString();

        /* 用户管理 */
        IbsUser user = (IbsUser) context.getUser();

        if (user != null) {
            bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "StyleLength", ruleId);
            // A rule keyed by the bare field name acts as a default shared by all transactions, so
            // a qualified rule overrides it.
            if (bankSysRule == null) {
                bankSysRule = cachedBankRuleAttribute.getResourceWithNull(user, "StyleLength",
                        fieldName);
            }
        } else {

            String bankId = context.getString("BankId");
            if (bankId == null)
                throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context
                        .getTransactionId() });
            Bank bank = cachedBankPool.getResource(bankId);
            if (bank == null)
                throw new PeRuntimeException("uibs.invalid_bankid", new Object[] { context.getTransactionId() });
            String bankSeq = bank.getBankSeq().toString();

            bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "StyleLength", ruleId);

            if (bankSysRule == null) {
                bankSysRule = cachedBankRuleAttribute.getResourceWithNull(bankSeq, "StyleLength",
                        fieldName);
            }
        }

        // Rule definitions are trimmed; the attribute text is not, but each number is trimmed when
        // parsed.
        if (bankSysRule != null)
            lenStr = bankSysRule.getRuleDef().trim();
        else if (attributes != null) {
            lenStr = (String) attributes.get("ruleLength");
        }

        // These defaults mean no lower bound and, because maxLen is enforced only when positive,
        // no upper bound.
        int minLen = 0;
        int maxLen = -1;

        // When neither a rule nor the attribute gives a range, this is raised as a runtime
        // exception, not as a validation error.
        if (lenStr == null)
            throw new PeRuntimeException("pattern_is_not_defined", new Object[] { fieldName });

        String[] array = StringUtils.commaDelimitedListToStringArray(lenStr);

        // A single number means an exact length: "8" sets both min and max to 8.
        if (array.length == 1) {
            if (array[0].trim().length() > 0) {
                minLen = Integer.parseInt(array[0].trim());
                maxLen = minLen;
            }

        } else {
            // With two parts, an empty part keeps its default: "6,20" gives 6..20, ",20" gives
            // 0..20, and "6," gives at least 6 with no maximum. Parts after the second are
            // ignored, and non-numeric text throws NumberFormatException.
            if (array[0].trim().length() > 0)
                minLen = Integer.parseInt(array[0].trim());
            if (array[1].trim().length() > 0)
                maxLen = Integer.parseInt(array[1].trim());
        }

        String valueStr = value.toString();

        byte[] valueBytes;
        // Length is counted in bytes, so multi-byte characters weigh more; e.g. under UTF-8 each
        // Chinese character counts 3. With no mapped charset, the platform default encoding is
        // used.
        String charsetName = Locale2Charset.getCharset(context.getLocale());
        if (charsetName == null) {
            valueBytes = valueStr.getBytes();
        } else {
            try {
                valueBytes = valueStr.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                throw new PeRuntimeException("", e);
            }
        }

        // A maxLen of 0 or less disables the upper bound. With "6,20", a 5-byte value fails and a
        // 20-byte value passes. The message receives the full name, min and max.
        if (valueBytes.length < minLen || (maxLen > 0 && valueBytes.length > maxLen))
            throw error(message, new Object[] { name, new Integer(minLen), new Integer(maxLen) });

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
