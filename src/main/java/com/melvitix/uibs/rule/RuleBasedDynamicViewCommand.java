/*
 * Stores a rule-defined URL in the context under _dynamicViewReferer for the current transaction.
 * A BankId given in the context takes precedence over the user's bank; without one, the rule
 * lookup goes through the user. The prelogin transaction is keyed additionally by login type.
 * Errors during the rule lookups are logged rather than thrown, and every return gives false.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.uibs.Bank;
import com.melvitix.uibs.ICachedBankPool;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通过规则表获取动态返回URL<br>
 * 流程<br>
 * 1.取出BankSeq<br>
 * 2.根据TRSCODE从规则表中查出URL,将URL放在上下文中<br>
 * 3.如果找不到对应URL则不作任何处理<br>
 */
public class RuleBasedDynamicViewCommand implements Command {
    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private ICachedBankPool cachedBankPool;

    protected Log log = LogFactory.getLog(this.getClass());

    @SuppressWarnings("unchecked")
    public boolean execute(Context context, Map dataMap) throws PeException {
        String bankSeq = null;
        IbsUser user = (IbsUser) context.getUser();
        String bankId = context.getString("BankId");
        // 取得银行编号
        if (bankId != null && bankId.trim().length() > 0) {
            if (log.isDebugEnabled())
                log.debug("BankId:" + bankId);
            Bank bank = cachedBankPool.getResource(bankId);
            // An unknown bank id ends the command with no URL set.
            if (bank == null) {
                if (log.isDebugEnabled())
                    log.debug("Bank is null");
                return false;
            }
            bankSeq = String.valueOf(bank.getBankSeq());
            if (log.isDebugEnabled())
                log.debug("Bankseq:" + bankSeq);
        } else if (user == null) {
            // With neither a BankId nor a user there is nothing to resolve rules for; this is
            // thrown before the try block, so it reaches the caller.
            throw new PeRuntimeException("uibs.both_user_and_bankid_is_null", new Object[] { context
                    .getTransactionId() });
        }
        try {
            BankSysRule rule;
            String trsCode = context.getTransactionId();
            // 注销
            if (trsCode.equals("logout") && user != null) {
                // These copies do not change bankSeq, which was computed above; with no BankId,
                // the logout URL is still looked up through the user.
                context.setData("BankId", user.getCif().getBankId());
                context.setData("LoginType", user.getLoginType());
            }
            if (trsCode.equals("prelogin")) {
                if (bankSeq != null) {
                    String loginType = context.getString("LoginType");
                    // When the request carries no LoginType, the bank's login.DefaultLoginType
                    // rule supplies it, and the value is written back to the context.
                    if (loginType == null) {
                        BankSysRule defaultTypeRule = cachedBankRuleAttribute.getResource(bankSeq,
                                "TrsDef", "login.DefaultLoginType");
                        loginType = defaultTypeRule.getRuleDef();
                        context.setData("LoginType", loginType);
                    }
                    // Example: login type L gives the DynamicURL rule id "prelogin.L".
                    rule = cachedBankRuleAttribute.getResource(bankSeq,
                            "DynamicURL",
                            context.getTransactionId() + "." + loginType);
                    // The definition is trimmed; an empty result leaves _dynamicViewReferer unset.
                    String url = rule.getRuleDef().trim();
                    if (url.length() > 0) {
                        context.setData("_dynamicViewReferer", url);
                    }
                    return false;
                } else {
                    // bankSeq为null
                    throw new PeRuntimeException("uibs.invalid_bank_id", new Object[] { context
                            .getTransactionId() });
                }
            }
            // Any resolved bank, including one given by BankId for a logged-in user, is used
            // before the user-based lookup.
            if (bankSeq != null) {
                rule = cachedBankRuleAttribute.getResource(bankSeq,
                        "DynamicURL", context.getTransactionId());
                String url = rule.getRuleDef().trim();
                if (url.length() > 0) {
                    context.setData("_dynamicViewReferer", url);
                }
                return false;
            }
            // Reached only with no BankId and a non-null user.
            rule = cachedBankRuleAttribute.getResource(user,
                    "DynamicURL", context.getTransactionId());
            String url = rule.getRuleDef().trim();
            if (url.length() > 0) {
                context.setData("_dynamicViewReferer", url);
            }
            return false;
        } catch (Exception e) {
            // Any exception from the lookups is logged here, and the method still returns false.
            log.error("fail_to_generate_url", e);
        }

        return false;
    }

    public void setCachedBankPool(ICachedBankPool cachedBankPool) {
        this.cachedBankPool = cachedBankPool;
    }

    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }
}
