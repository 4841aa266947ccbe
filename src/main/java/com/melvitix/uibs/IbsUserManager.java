/*
 * Chooses, per bank and login type, which UserManager bean handles a login, and writes an access
 * log row for authentication attempts. getUser validates BankId and resolves the login type,
 * falling back to the bank's default. It then looks up the delegate bean named by the bank's
 * UserManager rule and stores it as the context variable. authenticate, initUser and
 * otpPreAuthenticate all read that variable back, so getUser must run first on the same context.
 * getUser also attaches optional CIF and user rules and rejects login types the user is not
 * allowed. authenticate numbers the attempt, logs it, dispatches an optional monitor event and
 * only then rethrows any delegate failure.
 */
package com.melvitix.uibs;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.config.support.ServicesAware;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.UserManager;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.support.EventImpl;
import com.melvitix.pe.service.id.IdFactory;
import com.melvitix.uibs.otp.OTPUserManager;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.CachedBankRuleAttribute;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.orm.ibatis.SqlMapClientOperations;

public class IbsUserManager extends ApplicationObjectSupport implements
		OTPUserManager, SqlMapAware, ServicesAware {

	protected Log log = LogFactory.getLog(getClass());
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	private ICachedBankPool cachedBankPool;
	private SqlMapClientOperations sqlMap;
	private Map services;
	/**
	 * Statement ids for the two access log tables. authenticate uses publicAccessLogSQL for login
	 * types in publicLoginTypes and accessLogSQL for all others; both can be replaced through
	 * their setters.
	 */
	private String publicAccessLogSQL = "common.insertPublicAccessLog";
	private String accessLogSQL = "common.insertAccessLog";
	private Set publicLoginTypes;
	/**
	 * Control whether getUser queries the database for user rules (on by default) and CIF rules
	 * (off by default) each time it finds a user.
	 */
	private boolean usingUserRule = true, usingCifRule = false;
	/**
	 * Optional; when null, authenticate skips the monitor event.
	 */
	private EventDispatcher eventDispatcher;
	public IbsUserManager() {
		this.publicLoginTypes = CsiiUtils.string2Set("P,E");// 默认的个人银行用户 & 企业银行用户
	}
	public void setEventDispatcher(EventDispatcher dispatcher) {
		this.eventDispatcher = dispatcher;
	}
	public void setServices(Map services) {
		this.services = services;
	}

	/**
	 * Reads the journal number generator from the injected services map under the key
	 * AccessJnlNoIdFactory; setServices must have run first, or this throws NullPointerException.
	 */
	private IdFactory getAccessJnlNoIdSeqFactory() {
		return (IdFactory) this.services.get("AccessJnlNoIdFactory");
	}

	public User getUser(Context context) throws PeException {
		String loginType = context.getString("LoginType");
		/**
		 * <BankId xsi:type="java:java.lang.String">01000</BankId>
		 */
		String bankId = context.getString("BankId");
		// BankId is mandatory; the error carries the login type, which may still be null at this
		// point.
		if (null == bankId) {
			throw new PeRuntimeException("uibs.bankid_is_mandatory",new Object[]{loginType});
		}
		Bank bank = cachedBankPool.getResource(bankId);
		if (null == bank) {
			throw new PeRuntimeException("uibs.undefined_bankid",
					new Object[] { bankId });
		}

		// Without a LoginType in the context, the bank's TrsDef rule login.DefaultLoginType
		// supplies it.
		if (null == loginType) {
			BankSysRule rule = cachedBankRuleAttribute.getResource(bank
					.getBankSeq().toString(), "TrsDef",
					"login.DefaultLoginType");
			loginType = rule.getRuleDef();
		}

		// The bank's UserManager rule, keyed by login type, holds a Spring bean name. For example,
		// login type P reads the rule with key P under category UserManager for this bank's
		// sequence.
		BankSysRule rule = cachedBankRuleAttribute.getResource(bank
				.getBankSeq().toString(), "UserManager", loginType);
		String userManagerBeanName = rule.getRuleDef();
		UserManager userManager = (UserManager) getApplicationContext().getBean(
				userManagerBeanName);
		// Saved in the context so the later authenticate, initUser and otpPreAuthenticate calls
		// reach this same delegate.
		context.setVariable(userManager);
		IbsUser user = (IbsUser) userManager.getUser(context);
		// A null user skips rule loading and the login type check and is returned as is.
		if (null != user) {
			// loadCifRule and loadUserRule return null when no rows exist, so the rules set here
			// can be null.
			if(usingCifRule){
				user.getCif().setCifRules(this.loadCifRule(
					user.getCif().getCifSeq()));
			}
			if(usingUserRule){
				user.setUserRules(this.loadUserRule(user
					.getUserSeq()));
			}
			// 判断登录类型是否被允许
			rule = cachedBankRuleAttribute.getResource(user,
					"TrsDef", "login.LoginType");
			// The parsed set is cached on the rule object so its definition is split only once.
			// For example, a definition P,E yields {P, E}, and login type C then fails with
			// uibs.unsupported_login_type.
			Set supportedType = (Set)rule.getCachedRuleBean();
			if(supportedType == null){
				supportedType = CsiiUtils.string2Set(
						rule.getRuleDef());
				rule.setCachedRuleBean(supportedType);
			}
			if (!supportedType.contains(loginType)) {
				throw new PeRuntimeException(
						"uibs.unsupported_login_type",
						new Object[] { loginType });
			}
			// Recorded on the user because authenticate routes its log row by it and initUser
			// builds its URL key from it.
			user.setLoginType(loginType);
		}
		return user;
	}

	public boolean authenticate(User user, Context context)
			throws PeException {
		IbsUser ibsUser = (IbsUser) user;
		// The journal number is assigned before delegating, so it appears in the log row whether
		// authentication succeeds, fails or throws.
		IdFactory idFactory = getAccessJnlNoIdSeqFactory();
		ibsUser.setAccessJnlNo(idFactory.generate());

		UserManager userManager = (UserManager) context.getVariable();
		PeException savedE = null;
		boolean result;
		try {
			result = userManager.authenticate(user, context);
		} catch (Exception e) {
			if (e instanceof PeException) {
				savedE = (PeException) e;
			} else {
				savedE = new PeException("uibs.authenticate_exception", e);
			}
			result = false;
		}
		Map dataMap = new HashMap();
		dataMap.put("_TransCode", context.getTransactionId());
		dataMap.put("AccessJnlNo", ibsUser.getAccessJnlNo());
		String bankId = context.getString("BankId");
		// Relies on BankId having been validated by getUser on this same context.
		Bank bank = cachedBankPool.getResource(bankId);
		dataMap.put("_BankSeq", bank.getBankSeq());
		if (result) {
			dataMap.put("AccessState", "0");// 0：登录成功
		} else {
			// The rejection code is the thrown exception's message key, or
			// uibs.fail_to_authenticate when the delegate just returned false.
			if (savedE != null) {
				dataMap.put("AccessRejCode", savedE.getMessageKey());
			} else {
				dataMap.put("AccessRejCode", "uibs.fail_to_authenticate");
			}
			dataMap.put("AccessState", "4");// 4：登录拒绝
		}
		dataMap.put("AccessDate", context.getTimestamp());
		dataMap.put("AccessIP", context.getClientInfo().getRemoteAddr());
		dataMap.put("_IbsChannelId", context.getClientInfo().getChannelId());
		dataMap.put("LoginType", ibsUser.getLoginType());
		dataMap.put("_UserId", ibsUser.getUniqueId());
		// 提取企业和个人银行登录日志插入不同的表
		if (publicLoginTypes.contains(ibsUser.getLoginType())) {
			dataMap.put("BankAcType", context.getData("BankAcType"));
			dataMap.put("AcNo", context.getData("AcNo"));
			sqlMap.insert(publicAccessLogSQL, dataMap);
		} else {
			dataMap.put("UserSeq", ibsUser.getUserSeq());
			sqlMap.insert(accessLogSQL, dataMap);
		}
		if (eventDispatcher != null) {
			// The event carries the same map that was inserted, so listeners see the final
			// AccessState and rejection code.
			Event event = new EventImpl(this, "monitor", 3, dataMap);
			this.eventDispatcher.dispatch(event);
		}
		// Rethrown only after the log insert and the event, so a failed attempt is recorded before
		// the caller sees the error.
		if (savedE != null)
			throw savedE;
		return result;
	}

	/**
	 * After the delegate initialises the user, non-stream channels get a post-login view. The key
	 * is login.<type> when status is 0 and login.<type>.<status> otherwise, for example login.P.1,
	 * and it is looked up under DynamicURL for this user. A blank URL after trimming throws
	 * uibs.invalid_login_dynamic_url; otherwise the URL is stored as _dynamicViewReferer.
	 */
	public void initUser(User user, Context context) throws PeException {
		IbsUser ibsUser = (IbsUser) user;
		UserManager userManager = (UserManager) context.getVariable();
		userManager.initUser(user, context);
		// 基于渠道类型设置跳转界面
		String channelId = context.getClientInfo().getChannelId();
		if (!channelId.equals("HTTP.STREAM")) {
			StringBuffer sb;
			if (!"0".equals(ibsUser.getStatus())) {
				sb = new StringBuffer("login.").append(ibsUser.getLoginType())
						.append('.').append(ibsUser.getStatus());
			} else {
				sb = new StringBuffer("login.")
						.append(ibsUser.getLoginType());
			}
			BankSysRule rule = cachedBankRuleAttribute.getResource(ibsUser,
					"DynamicURL", sb.toString());
			String url = rule.getRuleDef().trim();
			if (url.length() > 0) {
				context.setData("_dynamicViewReferer", url);
			} else {
				throw new PeException("uibs.invalid_login_dynamic_url");
			}
		}
	}

	/**
	 * Loads CIF rules with rule.queryCifRule and converts them with convertList2RuleMap; a null or
	 * empty result gives null rather than an empty map.
	 */
	private Map loadCifRule(Object cifSeq) {
		List list = sqlMap.queryForList("rule.queryCifRule", cifSeq);
		if (list == null || list.size() == 0)
			return null;
		Map cachedCifRuleAttribute = CachedBankRuleAttribute
				.convertList2RuleMap(list);
		if (log.isDebugEnabled())
			log.debug("load cachedCifRuleAttribute: "
					+ cachedCifRuleAttribute);
		return cachedCifRuleAttribute;
	}

	/**
	 * Same as loadCifRule, but uses rule.queryUserRule keyed by the user sequence.
	 */
	private Map loadUserRule(Object userSeq) {
		List list = sqlMap.queryForList("rule.queryUserRule", userSeq);
		if (list == null || list.size() == 0)
			return null;
		Map cachedUserRuleAttribute = CachedBankRuleAttribute
				.convertList2RuleMap(list);
		if (log.isDebugEnabled())
			log.debug("load cachedUserRuleAttribute: "
					+ cachedUserRuleAttribute);
		return cachedUserRuleAttribute;
	}

	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public void setCachedBankPool(ICachedBankPool cachedBankPool) {
		this.cachedBankPool = cachedBankPool;
	}

	public ICachedBankRuleAttribute getCachedBankRuleAttribute() {
		return this.cachedBankRuleAttribute;
	}

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}


	/**
	 * Delegates to the bean stored by getUser, which must implement OTPUserManager or the cast
	 * throws ClassCastException.
	 */
	public boolean otpPreAuthenticate(User user, Context context) throws PeException{
		OTPUserManager userManager = (OTPUserManager) context.getVariable();
		return userManager.otpPreAuthenticate(user, context);
	}

	public void setAccessLogSQL(String accessLogSQL) {
		this.accessLogSQL = accessLogSQL;
	}

	public void setPublicAccessLogSQL(String publicAccessLogSQL) {
		this.publicAccessLogSQL = publicAccessLogSQL;
	}

	/**
	 * Replaces the default P,E set entirely with the given list.
	 */
	public void setPublicLoginTypes(String publicLoginTypes) {
		this.publicLoginTypes = CsiiUtils.string2Set(publicLoginTypes);
	}

	public void setUsingCifRule(boolean usingCifRule) {
		this.usingCifRule = usingCifRule;
	}

	public void setUsingUserRule(boolean usingUserRule) {
		this.usingUserRule = usingUserRule;
	}
}
