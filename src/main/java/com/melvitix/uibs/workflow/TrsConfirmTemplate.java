/*
 * Prepares a transaction confirmation step by running the configured action's preparation,
 * exposing the data map and attaching security settings to the context. A product id is looked up
 * from the transaction code and may be overridden by an optional resolver. Per-bank rules keyed by
 * that product id then decide whether to create an OTP token, flag digital signing or create a
 * pay-code token. Each token comes from a TokenManager bean whose name is stored as a rule
 * definition. rolePool must be set before execute runs, while productIdResolver may stay null.
 */
package com.melvitix.uibs.workflow;

import com.melvitix.ibs.Account;
import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.ibs.workflow.AbstractTrsWorkflow;
import com.melvitix.pe.accesscontrol.token.TokenManager;
import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.PlaceholderAction;
import com.melvitix.pe.action.Preparable;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.uibs.ProductIdResolver;
import com.melvitix.uibs.otp.OTPToken;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.Map;

/**
 * 交易确认提示的模版，
 * 封装了交易确认提示通用流程
 *
 */
public class TrsConfirmTemplate extends AbstractTrsWorkflow {
	
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private IJdbcTrsGroupRole rolePool;
	private ProductIdResolver productIdResolver;
	
	public void execute(Context context) throws PeException {
		
		Action action = this.getAction("action", context);

        // A placeholder action stops the flow with an error naming this class and the transaction
        // id.
        if (action instanceof PlaceholderAction) {
            throw new PeException("system.placeholders_error",
                    new Object[] { this.getClass().getName(),
                            context.getTransactionId()});
        }
		if (action instanceof Preparable){
			((Preparable)action).prepare(context);
		}
		
		Map dataMap = context.getDataMap();
		// The context's own data map is stored under "_dataMap" so later steps can reach it as a
		// single value.
		context.setData("_dataMap", dataMap);
		
		String productId = rolePool.getProductIdByTrsCode(context.getTransactionId());
		//如配置了productIdResolver，则由其重新解析productId
		if (productIdResolver != null){
			productId = productIdResolver.resolveProductId(context, productId);
		}
		
		IbsUser user = (IbsUser)context.getUser();
		// The bank sequence scopes every rule lookup below.
		String bankSeq = user.getCif().getBankSeq().toString();
		
		//OTP密码
		if (user.isOtpEnabled()) {
			// Rule ids are the product id plus a suffix, e.g. product "P1" gives "P1.OTP".
			String otpRuleId = new StringBuffer(productId).append(".OTP").toString();
			BankSysRule otpRule = cachedBankRuleAttribute.getResource(bankSeq, "TrsDef", otpRuleId);
			// Only an exact "Y" turns the rule on, and any other definition leaves OTP off.
			if ( otpRule.getRuleDef().equals("Y")){
				String vendorId = user.getOtpVendorId();
				//根据厂商号取得tokenManager
				BankSysRule otpTokenManagerRule = cachedBankRuleAttribute.getResource(bankSeq, "TokenManager",vendorId);
				// The vendor's rule definition is the bean name of the TokenManager to use.
				String otpTokenManagerId = otpTokenManagerRule.getRuleDef();
				TokenManager tokenManager = (TokenManager)this.getApplicationContext().getBean(otpTokenManagerId);
				// Vendor id and OTP number are placed in the context before createToken, which
				// receives that context.
				context.setData("OTPVendorId", vendorId);
				context.setData("OTPNo", user.getOtpNo());
				OTPToken token = (OTPToken) tokenManager.createToken(context);					
				context.setData("_OTPToken", token);
			}
		}
		//数字签名
				if(user.isDigitalSignEnabled()){
					String signatureRuleId = new StringBuffer(productId).append(".Signature").toString();
					BankSysRule signatureRule = cachedBankRuleAttribute.getResource(bankSeq, "TrsDef", signatureRuleId);
					if ( signatureRule.getRuleDef().equals("Y")){
						context.setData("_DigitalSignEnabled", Boolean.TRUE);
					}
				}
		
		//支付密码
		Account ac = (Account)context.getData("AcBean");
		// Checked separately from the OTP block and gated by the same ".OTP" rule, so both tokens
		// can be created in one call.
		if(ac != null && ac.isPaycodeEnabled()){
			String otpRuleId = new StringBuffer(productId).append(".OTP").toString();
			BankSysRule otpRule = cachedBankRuleAttribute.getResource(bankSeq, "TrsDef", otpRuleId);
			if ( otpRule.getRuleDef().equals("Y")){
				// Pay-code tokens use the fixed "PayCode" rule key instead of a vendor id.
				BankSysRule otpTokenManagerRule = cachedBankRuleAttribute.getResource(bankSeq, "TokenManager","PayCode");
				String otpTokenManagerId = otpTokenManagerRule.getRuleDef();
				TokenManager tokenManager = (TokenManager)this.getApplicationContext().getBean(otpTokenManagerId);
				OTPToken token = (OTPToken) tokenManager.createToken(context);					
				context.setData("_PayCodeToken", token);
			}
		}
		
		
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
