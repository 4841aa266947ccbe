/*
 * Runs per-transaction security checks driven by bank rules. It resolves the product id for the
 * transaction code. Then, for the user's bank, it checks up to three things in order: the user's
 * OTP token, the user's digital signature, and the account's pay code. Each check runs only when
 * the user or account has the feature enabled and the bank's TrsDef rule for that product is "Y";
 * the verifier bean is named by another rule and fetched from the Spring application context. A
 * failed token check or a missing validator throws ValidationException.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.Account;
import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.accesscontrol.token.TokenManager;
import com.melvitix.pe.chain.Command;
import com.melvitix.pe.common.security.command.DigitalSignatureValidator;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.uibs.ProductIdResolver;

import java.util.Map;

import org.springframework.context.support.ApplicationObjectSupport;

/**
 * 根据规则表作访问控制<br>
 */
public class RuleBasedAccessControlCommand extends ApplicationObjectSupport implements Command {
    private ICachedBankRuleAttribute cachedBankRuleAttribute;

    private IJdbcTrsGroupRole rolePool;

    private ProductIdResolver productIdResolver;

    @SuppressWarnings("unchecked")
    public boolean execute(Context context, Map dataMap) throws PeException {
        // The transaction code maps to a product id. The optional resolver may replace it using
        // the context, and every rule id below is built from the final value.
        String productId = rolePool.getProductIdByTrsCode(context.getTransactionId());
        if (productIdResolver != null) {
            productId = productIdResolver.resolveProductId(context, productId);
        }
        IbsUser user = (IbsUser) context.getUser();
        // Rules are looked up for the bank of the logged-in user's customer record;
        // context.getUser() must return an IbsUser here.
        String bankSeq = user.getCif().getBankSeq().toString();
        if (user.isOtpEnabled()) {
            // Example: product id P gives the TrsDef rule id "P.OTP"; only a definition exactly
            // equal to "Y" enables the check.
            String otpRuleId = new StringBuffer(productId).append(".OTP").toString();
            BankSysRule otpRule = cachedBankRuleAttribute.getResource(bankSeq, "TrsDef", otpRuleId);
            if (otpRule.getRuleDef().equals("Y")) {
                // 检查用户OTP信息
                String vendorId = user.getOtpVendorId();
                // The TokenManager rule is keyed by the user's OTP vendor id, and its definition
                // is the bean name of the token manager to use.
                BankSysRule otpTokenManagerRule = cachedBankRuleAttribute.getResource(bankSeq, "TokenManager",
                        vendorId);
                String otpTokenManagerId = otpTokenManagerRule.getRuleDef();

                TokenManager tokenManager = (TokenManager) getApplicationContext().getBean(
                        otpTokenManagerId);

                // The vendor id and OTP number are put into the context before verifyToken, which
                // receives that same context.
                context.setData("OTPVendorId", vendorId);
                context.setData("OTPNo", user.getOtpNo());
                int retVal = tokenManager.verifyToken(context);
                // Only a return value of 1 counts as success.
                if (retVal != 1) {
                    // 提供错误信息
                    throw new ValidationException("uibs.invalid_otp_password");
                }
            }
        }
        if (user.isDigitalSignEnabled()) {
            String signatureRuleId = new StringBuffer(productId).append(".Signature").toString();
            BankSysRule signatureRule = cachedBankRuleAttribute.getResource(bankSeq, "TrsDef",
                    signatureRuleId);
            if (signatureRule.getRuleDef().equals("Y")) {
                String signRuleId;
                // The web channel id "HTTP.WEB" maps to the rule id "HTTP"; any other channel id
                // is used unchanged to find the SignValidator rule.
                String channelId = context.getClientInfo().getChannelId();
                if (channelId.equals("HTTP.WEB")) {
                    signRuleId = "HTTP";
                } else {
                    signRuleId = channelId;
                }
                BankSysRule signValidatorRule = cachedBankRuleAttribute.getResource(bankSeq,
                        "SignValidator", signRuleId);
                String signValidatorId = signValidatorRule.getRuleDef();
                DigitalSignatureValidator validator = (DigitalSignatureValidator) this
                        .getApplicationContext().getBean(signValidatorId);
                if (validator == null) {
                    throw new ValidationException("invalid_signature_type");
                }
                // No result of verify is examined here.
                validator.verify(context);
            }
        }
        // The pay code check needs an Account stored in the context under "AcBean"; when it is
        // absent the check is skipped.
        Account ac = (Account) context.getData("AcBean");
        if (ac != null && ac.isPaycodeEnabled()) {
            String otpRuleId = new StringBuffer(productId).append(".OTP").toString();
            BankSysRule otpRule = cachedBankRuleAttribute.getResource(bankSeq, "TrsDef", otpRuleId);
            if (otpRule.getRuleDef().equals("Y")) {
                // Reuses the product's OTP switch but always uses the token manager named by the
                // "PayCode" TokenManager rule, and puts no vendor data into the context.
                BankSysRule otpTokenManagerRule = cachedBankRuleAttribute.getResource(bankSeq, "TokenManager",
                        "PayCode");
                String otpTokenManagerId = otpTokenManagerRule.getRuleDef();

                TokenManager tokenManager = (TokenManager) getApplicationContext().getBean(
                        otpTokenManagerId);

                int retVal = tokenManager.verifyToken(context);
                if (retVal != 1) {
                    throw new ValidationException("uibs.invalid_paycode");
                }
            }
        }

        // Returns false whether or not any check ran; rejection happens only through exceptions.
        return false;
    }

    public void setCachedBankRuleAttribute(ICachedBankRuleAttribute cachedBankRuleAttribute) {
        this.cachedBankRuleAttribute = cachedBankRuleAttribute;
    }

    public void setRolePool(IJdbcTrsGroupRole rolePool) {
        this.rolePool = rolePool;
    }

    public void setProductIdResolver(ProductIdResolver productIdResolver) {
        this.productIdResolver = productIdResolver;
    }
}
