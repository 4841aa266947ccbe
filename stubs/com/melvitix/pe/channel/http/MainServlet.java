/* Stand-in for the web platform's request entry: builds the Context from the HTTP request, detects handsets through the
 * WAP provider, logs in and out, checks a named account, calls the bean the request names the way the platform calls
 * that kind, and writes the result and the context's data as plain text.
 * Request: /<transaction id>.do with the parameters as data; _Bean names the bean; _Input, _Extra and _Default feed page
 * tags; _Field, _Message and _Attr.<name> feed validators; _Op=verify verifies a token; _AcControl names the
 * AcAccessControl bean for AcNo (SimpleQueryAcAccessControl by default); CertDN, CertSerialNo and IssuerDN feed a
 * CertValidator; /changeWCSS.do stores the handset's style WCSSId, or the device's own style without one. An error
 * prints its key and arguments, then its text from the messageSource. */
package com.melvitix.pe.channel.http;

import com.melvitix.ibs.IbsUser;
import com.melvitix.ibs.wap.WAPProvider;
import com.melvitix.pe.accesscontrol.token.TokenManager;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.chain.Command;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.channel.http.tag.OptionParamsResolver;
import com.melvitix.pe.channel.http.tag.RuleCheck;
import com.melvitix.pe.common.security.command.DigitalSignatureValidator;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.CoreControllerImpl;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.UserManager;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.transport.TransformTransport;
import com.melvitix.pe.transform.XmlTransformer;
import com.melvitix.pe.validation.AbstractBreakableValidator;
import com.melvitix.pe.validation.AbstractValidator;
import com.melvitix.uibs.AcAccessControl;
import com.melvitix.uibs.IPinModuleDelegate;
import com.melvitix.uibs.cert.CertValidator;
import com.melvitix.uibs.cert.UserCertDef;
import com.melvitix.uibs.otp.OTPToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MainServlet extends HttpServlet {
	private static final String USER = "_User";

	private WebApplicationContext wac;
	private WAPProvider wapProvider;
	private Map uaProfiles;

	public void init() throws ServletException {
		wac = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		wapProvider = (WAPProvider) wac.getBean("wapProvider");
		uaProfiles = wapProvider.loadUAProfiles();
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String path = request.getServletPath();
		String trsId = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		Locale locale = request.getHeader("Accept-Language") == null ? Locale.CHINA : request.getLocale();
		HttpSession session = request.getSession();
		ContextImpl context = new ContextImpl(trsId, clientInfo(request, response, locale), locale);
		context.setSession(session);
		context.setUser((User) session.getAttribute(USER));
		Map params = new HashMap();
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			params.put(name, request.getParameter(name));
		}
		context.getDataMap().putAll(params);
		if (request.getAttribute(CsiiUtils.PEER_CERTIFICATES) != null) {
			context.setData(CsiiUtils.PEER_CERTIFICATES, request.getAttribute(CsiiUtils.PEER_CERTIFICATES));
		}
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		CoreControllerImpl.setContext(context);
		try {
			Object result = dispatch(context, params, session);
			out.println("result=" + text(result));
		} catch (PeException e) {
			response.setStatus(400);
			error(out, e.getMessageKey(), e.getArgs(), locale);
		} catch (PeRuntimeException e) {
			response.setStatus(400);
			error(out, e.getMessageKey(), e.getArgs(), locale);
		} finally {
			CoreControllerImpl.setContext(null);
		}
		context.getDataMap().remove(CsiiUtils.PEER_CERTIFICATES);
		for (Iterator it = new TreeMap(context.getDataMap()).entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			out.println(entry.getKey() + "=" + text(entry.getValue()));
		}
	}

	/** The error's key and arguments, then its text from the messageSource as the user sees it. */
	private void error(PrintWriter out, String key, Object[] args, Locale locale) {
		out.println("error=" + key + (args == null ? "" : " " + Arrays.asList(args)));
		out.println("message=" + wac.getMessage(key, args, key, locale));
	}

	/** An OTP token shows its type and index. */
	private static Object text(Object value) {
		if (value instanceof OTPToken) {
			return "OTPToken[" + ((OTPToken) value).getOTPType() + "," + ((OTPToken) value).getIndex() + "]";
		}
		return value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
	}

	/** A handset gets a WAPClientInfo with its profile and style; other clients are HTTP.WEB. */
	private ClientInfo clientInfo(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		String profileUrl = wapProvider.checkWapClient(request);
		if (profileUrl == null) {
			return new ClientInfo("HTTP.WEB", request.getRemoteAddr());
		}
		UAProfile profile = (UAProfile) uaProfiles.get(profileUrl);
		if (profile == null) {
			profile = wapProvider.resolveUAProfile(profileUrl, request);
		}
		Map extra = new HashMap();
		extra.put("Bearer", request.getHeader("Bearer"));
		WAPClientInfo info = new WAPClientInfo("HTTP.WAP", request.getRemoteAddr(), profile, extra);
		info.setWCSS(wapProvider.resolveCSSId(profile, extra, request, response, locale));
		return info;
	}

	private Object dispatch(ContextImpl context, Map params, HttpSession session) throws PeException {
		String trsId = context.getTransactionId();
		if (trsId.equals("login")) {
			UserManager userManager = (UserManager) wac.getBean("ibsUserManager");
			User user = userManager.getUser(context);
			if (user == null || !userManager.authenticate(user, context)) {
				throw new PeException("validation.login_failed");
			}
			userManager.initUser(user, context);
			session.setAttribute(USER, user);
			return user.getUniqueId();
		}
		IbsUser user = (IbsUser) context.getUser();
		if (user != null) {
			context.setData("UserId", user.getUniqueId());
			context.setData("CifNo", user.getCif().getCifNo());
			context.setData("CifSeq", user.getCif().getCifSeq());
			if (context.getString("AcNo") != null) {
				String beanId = params.containsKey("_AcControl") ? (String) params.get("_AcControl") : "SimpleQueryAcAccessControl";
				AcAccessControl acControl = (AcAccessControl) wac.getBean(beanId);
				context.setData("AcBean", acControl.check(user, trsId, context.getString("AcNo"), context.getString("CurType")));
			}
		}
		if (trsId.equals("changeWCSS")) {
			String cssId = context.getString("WCSSId");
			wapProvider.changeWCSS(context, cssId == null ? null : new WCSSImpl(cssId, true));
			return ((WAPClientInfo) context.getClientInfo()).getWCSS();
		}
		if (trsId.equals("logout")) {
			((Executable) wac.getBean("logoutAction")).execute(context);
			session.invalidate();
			return "logout";
		}
		Object bean = wac.getBean((String) params.get("_Bean"));
		Object input = params.get("_Input");
		Object extra = params.get("_Extra");
		String defaultRuleDef = (String) params.get("_Default");
		String field = (String) params.get("_Field");
		if (bean instanceof Executable) {
			((Executable) bean).execute(context);
			return "done";
		} else if (bean instanceof Command) {
			return Boolean.valueOf(((Command) bean).execute(context, new HashMap()));
		} else if (bean instanceof AbstractValidator) {
			return ((AbstractValidator) bean).validate(field, context.getData(field), attributes(params),
					(String) params.get("_Message"), context);
		} else if (bean instanceof AbstractBreakableValidator) {
			return Boolean.valueOf(((AbstractBreakableValidator) bean).validate(field, context.getData(field),
					attributes(params), (String) params.get("_Message"), context));
		} else if (bean instanceof RuleCheck) {
			return Boolean.valueOf(((RuleCheck) bean).check(context, input, extra, defaultRuleDef));
		} else if (bean instanceof ListResolver) {
			if (bean instanceof OptionParamsResolver) {
				context.setData("_OptionParams", ((OptionParamsResolver) bean).getParams(context, input));
			}
			return ((ListResolver) bean).getList(context, input, extra, defaultRuleDef);
		} else if (bean instanceof MsgResolver) {
			return ((MsgResolver) bean).getMessage(context, input, extra);
		} else if (bean instanceof TokenManager) {
			TokenManager tokenManager = (TokenManager) bean;
			return "verify".equals(params.get("_Op")) ? (Object) Integer.valueOf(tokenManager.verifyToken(context))
					: tokenManager.createToken(context);
		} else if (bean instanceof DigitalSignatureValidator) {
			((DigitalSignatureValidator) bean).verify(context);
			return "verified";
		} else if (bean instanceof CertValidator) {
			UserCertDef userCertDef = new UserCertDef();
			userCertDef.setCertDN(context.getString("CertDN"));
			userCertDef.setCertSerialNo(context.getString("CertSerialNo"));
			((CertValidator) bean).check(userCertDef, context.getString("IssuerDN"), CsiiUtils.getClientCertificate(context, null));
			return "checked";
		} else if (bean instanceof IPinModuleDelegate) {
			return ((IPinModuleDelegate) bean).encrypt(null, context.getString("Password"), context.getString("BankId"));
		} else if (bean instanceof Transport) {
			TransformTransport transport = new TransformTransport();
			transport.setTransformer(new XmlTransformer());
			transport.setTransport((Transport) bean);
			return transport.submit(params);
		}
		throw new PeException("unsupported_bean", new Object[] { params.get("_Bean") });
	}

	private static Map attributes(Map params) {
		Map attributes = new HashMap();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (((String) entry.getKey()).startsWith("_Attr.")) {
				attributes.put(((String) entry.getKey()).substring("_Attr.".length()), entry.getValue());
			}
		}
		return attributes;
	}
}
