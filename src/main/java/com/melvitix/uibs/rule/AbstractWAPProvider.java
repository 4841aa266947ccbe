/*
 * Detects whether an HTTP client is a WAP handset, and picks device data and a WCSS style for it.
 * checkWapClient finds a profile URL from one of these sources: a test session value or parameter
 * (outside production mode only), the x-wap-profile header, a UAMapping rule keyed by a user-agent
 * digest, or the via header. resolveUAProfile wraps that URL, and loadUAProfiles builds a
 * URL-keyed profile table from a SQL map query. resolveCSSId and changeWCSS pick a style from
 * DeviceClass rules by vendor, model and bearer, and keep it in the session attribute _CSII_WCSS
 * so later requests reuse it. The injected rule cache and SQL map must be set before the methods
 * that use them run.
 */
package com.melvitix.uibs.rule;

import com.melvitix.ibs.wap.WAPProvider;
import com.melvitix.pe.channel.http.UAProfile;
import com.melvitix.pe.channel.http.UAProfileImpl;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.channel.http.WCSSImpl;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.config.support.SqlMapAware;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.SessionUpdatableContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 验证wap客户端的Abstractprovider。通过访问请求头处理。
 * 在testonly模式下，从标志中取得用户请求模式。
 * 
 */
public abstract class AbstractWAPProvider implements WAPProvider, SqlMapAware {
	protected Log log = LogFactory.getLog(getClass());
	/**
	 * Supplies the production-mode flag and the UAMapping and DeviceClass system rules. It is set
	 * by setter and used without null checks.
	 */
	private ICachedBankRuleAttribute cachedBankRuleAttribute;
	/**
	 * Used only by loadUAProfiles.
	 */
	private SqlMapClientOperations sqlMap;
	/**
	 * 
	 * @param request Http请求
	 * @return Wap Profile请求路径，假如不是手机用户，返回null
	 */
	public String checkWapClient(HttpServletRequest request) {
		// Every header is walked only when debug logging is on.
		if (log.isDebugEnabled()) {
			Enumeration e = request.getHeaderNames();
			while (e.hasMoreElements()) {
				String h = (String) e.nextElement();
				log.debug("header: " + h + " " + request.getHeader(h));
			}
		}
		
		// 在非生产模式下，使用请求参数来测试模拟手机用户
		if (!cachedBankRuleAttribute.isProductMode()) {
			
			// 第一次请求手机会有一个参数"x-wap-profile"。
			// 用这个参数结果定义的一个session变量
			HttpSession session = request.getSession();
			// Once a test profile is stored in the session, it wins over the real headers for the
			// rest of that session, so later requests need not repeat the parameter.
			String string = (String) session
					.getAttribute("_TEST_ONLY_X_WAP_P");
			if (string != null) {
				return string;
			}
			
			string = request.getParameter("x-wap-profile");
			if (string != null) {
				session.setAttribute("_TEST_ONLY_X_WAP_P", string);
				return string;
			}
		}
		
		// The header value may be quoted. One leading and one trailing quote are removed, so
		// "p.xml" with quotes becomes p.xml, while an unquoted value passes unchanged.
		String string = request.getHeader("x-wap-profile");
		if (string != null) {
			if (string.startsWith("\"")) {
				string = string.substring(1);
			}
			if (string.endsWith("\"")) {
				string = string.substring(0, string.length() - 1);
			}
			return string;
		}
		
		// 否则，测试用户代理Profile的标志
		string = request.getHeader("user-agent");
		if (string != null) {
			// The user-agent text is hashed and hex-encoded, and that string is the id of a
			// UAMapping system rule whose definition is the profile URL. getBytes uses the
			// platform default charset, so keys depend on it.
			String uaDigest = Hex2Byte.byte2Hex(CsiiUtils.digest(string.getBytes()));
			if (log.isDebugEnabled()) {
				log.debug("uaDigest:" + uaDigest);
			}
			BankSysRule rule = cachedBankRuleAttribute
					.getSysResourceWithNull("UAMapping", uaDigest);
			// getRuleDef never returns null, but it yields an empty string when the rule has no
			// definition.
			if (rule != null) {
				return rule.getRuleDef();
			}
			
			// 特别建议的WML初始化
			if (string.indexOf("SymbianOS") >= 0) {
				// Symbian agents with no UAMapping rule get a fixed fallback profile URL.
				return "http://dummy.com/symbianos/default.xml";
			}
		}
		
		// 测试'via'字段
		string = request.getHeader("via");
		if (string != null) {
			// The match is case-insensitive and may occur anywhere in the via header.
			if (string.toUpperCase().indexOf("WAP") >= 0) {
				return "http://dummy.com/csii/default.xml";
			}
		}
		// null marks the client as not a handset. resolveUAProfile then builds the desktop
		// default.
		return null;
	}
	
	/**
	 * 
	 * @param profile
	 * @param request
	 * @return Wap Profile
	 */
	public UAProfile resolveUAProfile(String profile, HttpServletRequest request) {
		// Both branches build a profile with the enabled flag false. Only the null case also
		// switches JavaScript on, treating the client as a desktop browser.
		if (profile != null) {
			return new UAProfileImpl(profile, false);
		}
		// 假如用户是非WAP用户，会默认设置
		UAProfileImpl profileImpl = new UAProfileImpl(profile, false);
		profileImpl.setJavaScriptEnabled(true);
		return profileImpl;
	}
	
	/**
	 * Each row must carry every column read below. A flag column counts as true when its first
	 * character is 'Y', so Y or Yes gives true and N gives false; a null or empty flag value
	 * throws. Numeric columns may be any Number type. A row whose profile reports the same URL as
	 * an earlier one replaces it in the map.
	 */
	public Map loadUAProfiles() {
		List uaProfileList = sqlMap.queryForList("common.loadUAProfiles", null);
		Iterator iter = uaProfileList.iterator();
		Map profiles = new HashMap();
		
		while (iter.hasNext()) {
			Map data = (Map) iter.next();
			String profileUrl = (String) data.get("ProfileUrl");
			String uaProfEnabled = (String) data.get("UAProfEnabled");
			// This enabled flag is what resolveCSSId and changeWCSS test before trying a
			// device-specific style.
			UAProfileImpl profile = new UAProfileImpl(profileUrl, uaProfEnabled
					.charAt(0) == 'Y');
			profile
					.setBitsPerPixel(((Number) data.get("BitsPerPixel"))
							.intValue());
			profile.setColorCapable(((String) data.get("ColorCapable"))
					.charAt(0) == 'Y');
			profile.setFrameCapable(((String) data.get("FrameCapable"))
					.charAt(0) == 'Y');
			profile.setTableCapable(((String) data.get("TableCapable"))
					.charAt(0) == 'Y');
			profile.setImageCapable(((String) data.get("ImageCapable"))
					.charAt(0) == 'Y');
			profile.setJavaScriptEnabled(((String) data
					.get("JavaScriptEnabled")).charAt(0) == 'Y');
			profile.setModel((String) data.get("Model"));
			profile.setRatioX(((Number) data.get("RatioX")).intValue());
			profile.setRatioY(((Number) data.get("RatioY")).intValue());
			profile.setScreenSizeCharX(((Number) data.get("ScreenSizeCharX"))
					.intValue());
			profile.setScreenSizeCharY(((Number) data.get("ScreenSizeCharY"))
					.intValue());
			profile.setScreenSizeX(((Number) data.get("ScreenSizeX"))
					.intValue());
			profile.setScreenSizeY(((Number) data.get("ScreenSizeY"))
					.intValue());
			profile.setSoftKeysNumber(((Number) data.get("SoftKeysNumber"))
					.intValue());
			profile.setStandardFontProportional(((String) data
					.get("StandardFont")).charAt(0) == 'Y');
			profile.setVendor((String) data.get("Vendor"));
			profile.setWAPVersion((String) data.get("WAPVersion"));
			profile.setXHTMLVersion((String) data.get("XHTMLVersion"));
			
			profiles.put(profile.getURL(), profile);
		}
		if (log.isDebugEnabled()) {
			log.debug("load UA profiles: " + profiles);
		}
		return profiles;
	}
	
	/**
	 * An explicit style is stored as given in both the session and the client info. With null, a
	 * style is derived from the device the same way resolveCSSId does it. The context must be a
	 * SessionUpdatableContext whose client info is a WAPClientInfo, or the casts fail.
	 */
	public void changeWCSS(Context peContext, WCSS wcss) {
		WAPClientInfo info = (WAPClientInfo) peContext.getClientInfo();
		SessionUpdatableContext context = (SessionUpdatableContext) peContext;
		
		if (wcss != null) {
			context.setSessionAttribute("_CSII_WCSS", wcss);
			info.setWCSS(wcss);
			return;
		}
		
		// 假如没有指定 css，根据设备查找css，找不到则使用默认的css
		WCSS style = null;
		Map extraInfo = info.getExtraVendorInfo();
		UAProfile profile = info.getUAProfile();
		
		// 会根据 vendor,model找到css，如果有bearer，会从model先找相对应的bearer 
		if (profile.isEnabled()) {
			// The first key tried is vendor.model.bearer, for example V.M.B, and then
			// vendor.model. With no Bearer entry, string concatenation gives V.M.null as the first
			// key.
			String bearer = (String) extraInfo.get("Bearer");
			StringBuffer deviceAttribute = new StringBuffer(profile.getVendor())
					.append('.').append(profile.getModel());
			BankSysRule bankSysRule = cachedBankRuleAttribute
					.getSysResourceWithNull("DeviceClass", deviceAttribute
							+ "." + bearer);
			if (bankSysRule == null) {
				bankSysRule = cachedBankRuleAttribute
						.getSysResourceWithNull("DeviceClass", deviceAttribute
								.toString());
			}
			if (bankSysRule != null) {
				// A rule may carry a prebuilt style bean. Otherwise its definition is parsed as
				// name,flag, so blue,N gives WCSSImpl("blue", false). The definition needs at
				// least two comma parts, and the second must not be empty.
				style = (WCSS) bankSysRule.getCachedRuleBean();
				if (style == null) {
					String[] params = bankSysRule.getRuleDef().split(",");
					style = new WCSSImpl(params[0], params[1].charAt(0) == 'Y');
				}
			} else {
				// Unmatched devices and profiles that are not enabled share the default style.
				style = new WCSSImpl("default", true);
			}
		} else {
			style = new WCSSImpl("default", true);
		}
		
		// Session and client info are both updated, so the current request and later ones see the
		// same style.
		context.setSessionAttribute("_CSII_WCSS", style);
		info.setWCSS(style);
	}
	
	/**
	 * Returns the session's cached style when there is one, so the device lookup runs at most once
	 * per session unless changeWCSS replaces the style.
	 */
	public WCSS resolveCSSId(UAProfile profile, Map extraInfo,
			HttpServletRequest request, HttpServletResponse response,
			Locale locale) {
		if (log.isDebugEnabled()) {
			log.debug(" profile: " + profile);
		}
		
		HttpSession session = request.getSession();
		WCSS style = (WCSS) session.getAttribute("_CSII_WCSS");
		
		if (style == null) {
			if (log.isDebugEnabled()) {
				log.debug(" create wcss session ");
			}
			if (profile.isEnabled()) {
				String bearer = (String) extraInfo.get("Bearer");
				StringBuffer deviceAttribute = new StringBuffer(profile
						.getVendor()).append('.').append(profile.getModel());
				BankSysRule bankSysRule = cachedBankRuleAttribute
						.getSysResourceWithNull("DeviceClass", deviceAttribute
								+ "." + bearer);
				if (bankSysRule == null) {
					bankSysRule = cachedBankRuleAttribute
							.getSysResourceWithNull("DeviceClass",
									deviceAttribute.toString());
				}
				if (bankSysRule != null) {
					style = (WCSS) bankSysRule.getCachedRuleBean();
					if (style == null) {
						String[] params = bankSysRule.getRuleDef().split(",");
						style = new WCSSImpl(params[0], params[1].charAt(0) == 'Y');
					}
				} else {
					style = new WCSSImpl("default", true);
				}
			} else {
				style = new WCSSImpl("default", true);
			}
			// Uses the same attribute name as changeWCSS, so either method's choice is seen by the
			// other.
			session.setAttribute("_CSII_WCSS", style);
		}
		if (log.isDebugEnabled()) {
			log.debug("WCSS: " + style + " profile: " + profile);
		}
		return style;
	}
	
	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}
	
	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}
	
	public ICachedBankRuleAttribute getCachedBankRuleAttribute() {
		return cachedBankRuleAttribute;
	}
	
	public SqlMapClientOperations getSqlMap() {
		return sqlMap;
	}
	
}
