/*
 * Exercises the tag-support beans of the shipped Spring configuration, each fetched by name
 * through TestSupport: rule checks, list resolvers, message resolvers and the handset provider.
 * Each test builds a request context, either a browser request from TestSupport.request or a
 * handset request from wapRequest, often for a seeded user logged in first. It then calls the bean
 * through a small cast-and-call helper. The expected values come from the seeded bank rules,
 * menus, hint files and profiles, so the assertions are tied to that configuration. The
 * application context is built once for all tests. The provider test turns the shared rule cache
 * out of product mode and then sets it back.
 */
package com.melvitix.uibs;

import static com.melvitix.uibs.TestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.UAProfile;
import com.melvitix.pe.channel.http.UAProfileImpl;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.channel.http.WCSS;
import com.melvitix.pe.channel.http.WCSSImpl;
import com.melvitix.pe.channel.http.tag.ListResolver;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.channel.http.tag.OptionParamsResolver;
import com.melvitix.pe.channel.http.tag.RuleCheck;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Rule checks, list resolvers, message resolvers and the WAP provider. */
public class TagTest {

	/**
	 * Looks the bean up by name and casts it to RuleCheck, so a bean of another type fails with
	 * ClassCastException; input, extra and defaultRuleDef are passed through unchanged.
	 */
	private boolean check(String bean, Context request, Object input, String extra, String defaultRuleDef) {
		return ((RuleCheck) TestSupport.bean(bean)).check(request, input, extra, defaultRuleDef);
	}

	@Test
	public void ruleChecks() throws Exception {
		// The request carries no data, so bank 01000 reaches the checks only through the logged-in
		// user.
		ContextImpl transfer = TestSupport.request("transfer", TestSupport.login("01000", "alice", "pass1"));
		// checkAcType takes a value as input and a comma list of types in extra. The first value
		// is expected to pass against SA,CA and the second to fail. XXX is expected to throw with
		// a message key rather than return false.
		assertTrue(check("checkAcType", transfer, "CUR01", "SA,CA", null));
		assertFalse(check("checkAcType", transfer, "CRD01", "SA,CA", null));
		assertFails("uibs.invalid_bank_ac_type", () -> check("checkAcType", transfer, "XXX", "SA", null));

		// A request with no user, so the bank comes from the BankId data item alone.
		ContextImpl acQuery = TestSupport.request("acQuery", null, "BankId", "01000");
		// For the transfer request, Memo is expected to pass and Fee to fail; the acQuery request
		// is checked with a dot-prefixed name instead.
		assertTrue(check("checkFieldFilter", transfer, null, ":Memo", null));
		assertFalse(check("checkFieldFilter", transfer, null, ":Fee", null));
		assertTrue(check("checkFieldFilter", acQuery, null, ".Detail", null));
		// For a field with no rule, defaultRuleDef decides: N gives false, and with null the call
		// below fails with Sys_Rule_Not_Set.
		assertFalse(check("checkFieldFilter", acQuery, null, ".Other", "N"));
		assertFails("Sys_Rule_Not_Set", () -> check("checkFieldFilter", acQuery, null, ".Other", null));

		// No input or extra is given. The same user is expected to get true on transfer and false
		// on acQuery, so the result follows the request's transaction.
		assertTrue(check("checkRelatedMenu", transfer, null, null, null));
		// getUser's declared type needs the cast back to IbsUser; the new acQuery request reuses
		// the same logged-in user.
		assertFalse(check("checkRelatedMenu", TestSupport.request("acQuery", (IbsUser) transfer.getUser()), null, null, null));

		// USD is expected in the transfer rule and EUR not. On acQuery the expected true comes
		// with defaultRuleDef EUR,JPY, which contains EUR.
		assertTrue(check("checkRuleSet", transfer, "USD", ":PayCurrency", null));
		assertFalse(check("checkRuleSet", transfer, "EUR", ":PayCurrency", null));
		assertTrue(check("checkRuleSet", acQuery, "EUR", ".PayCurrency", "EUR,JPY"));

		// The input is a dotted rule path and extra is the value to match. A path without a dot,
		// RelatedMenu, is expected to fail with Invalid_Parameter.
		assertTrue(check("simpleCheck", transfer, "FieldFilter.RelatedMenu", "Y", null));
		assertFalse(check("simpleCheck", acQuery, "FieldFilter.Transfer.Fee", "Y", null));
		assertFails("Invalid_Parameter", () -> check("simpleCheck", acQuery, "RelatedMenu", "Y", null));
	}

	/**
	 * Same lookup-and-cast pattern as check, for ListResolver beans; the returned list is handed
	 * back untyped.
	 */
	private List list(String bean, Context request, Object input, String extra, String defaultRuleDef) {
		return ((ListResolver) TestSupport.bean(bean)).getList(request, input, extra, defaultRuleDef);
	}

	/**
	 * Joins the name entry of each element with commas and no trailing separator, so an empty list
	 * gives an empty string. Every element must be a Map or the cast throws.
	 */
	private static String names(List menus) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < menus.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(((Map) menus.get(i)).get("name"));
		}
		return sb.toString();
	}

	@Test
	public void accountListsByRuleAndOptionParams() throws Exception {
		// A second seeded user of bank 01000, whose account rules differ per field.
		ContextImpl transfer = TestSupport.request("transfer", TestSupport.login("01000", "dave", "pass4"));
		// The input names the field whose rule selects accounts: PayerAcNo yields one account and
		// AcNo two. A field with no rule fails with cannot_find_rule.
		assertEquals("[6222000000000005]", list("acAccessControlListResolver", transfer, "PayerAcNo", null, null).toString());
		assertEquals("[6222000000000004, 6222000000000005]", list("acAccessControlListResolver", transfer, "AcNo", null, null).toString());
		assertFails("cannot_find_rule", () -> list("acAccessControlListResolver", transfer, "Foo", null, null));
		// The same bean is also an OptionParamsResolver: for PayerAcNo it gives two parameter
		// strings, and for AcNo null.
		OptionParamsResolver params = (OptionParamsResolver) TestSupport.bean("acAccessControlListResolver");
		assertEquals(Arrays.asList(new String[] { "AcNo,AcName", "AcNo" }), Arrays.asList(params.getParams(transfer, "PayerAcNo")));
		assertNull(params.getParams(transfer, "AcNo"));
	}

	@Test
	public void menusDropWhatTheRoleDoesNotAllow() throws Exception {
		ContextImpl admin = TestSupport.request("transfer", TestSupport.login("01000", "alice", "pass1"));
		// Tree lists each menu followed by its children. For example, transferMenu is followed by
		// transferItem and payItem, the two names SubTree.transferMenu returns below.
		assertEquals("account,acQueryMenu,transferMenu,transferItem,payItem", names(list("dynamicMenuListResolver", admin, null, "Tree", null)));
		// MultiLevel returns a list of levels, each a list of menu maps. Index 0 holds the top
		// level; index 1 holds all second-level menus across both parents.
		assertEquals("account,transferMenu", names((List) list("dynamicMenuListResolver", admin, "", "MultiLevel", null).get(0)));
		assertEquals("acQueryMenu,transferItem,payItem", names((List) list("dynamicMenuListResolver", admin, "", "MultiLevel", null).get(1)));
		assertEquals("account,transferMenu", names(list("dynamicMenuListResolver", admin, null, "TopLevel", null)));
		// SingleLevel takes the parent name as input, while SubTree.<name> takes it from extra;
		// both give the same children.
		assertEquals("transferItem,payItem", names(list("dynamicMenuListResolver", admin, "transferMenu", "SingleLevel", null)));
		assertEquals("transferItem,payItem", names(list("dynamicMenuListResolver", admin, null, "SubTree.transferMenu", null)));
		// A user of bank 02000 whose role leaves only the transfer branch, so account, acQueryMenu
		// and payItem drop out.
		ContextImpl payer = TestSupport.request("transfer", TestSupport.login("02000", "carol", "pass3"));
		assertEquals("transferMenu,transferItem", names(list("dynamicMenuListResolver", payer, null, "Tree", null)));

		// The navigator returns plain names, not maps: the top menu and then the item of the
		// request's transaction.
		assertEquals(Arrays.asList(new String[] { "transferMenu", "transferItem" }), list("navigatorListResolver", admin, null, null, null));

		// The first related link is expected to carry this PayerAcNo value as AcNo in its Action,
		// so the link is built from request data.
		admin.setData("PayerAcNo", "6222000000000001");
		List related = list("relatedMenuListResolver", admin, null, null, null);
		assertEquals("acQuery.do?AcNo=6222000000000001", ((Map) related.get(0)).get("Action"));
		assertEquals("showHelp()", ((Map) related.get(1)).get("OnClick"));

		// The same list object is expected back for a request of the same bank that has no user.
		List currencies = list("ruleListResolver", admin, null, "Transfer.CurrencyList", null);
		assertEquals(Arrays.asList(new String[] { "CNY", "USD" }), currencies);
		assertSame(currencies, list("ruleListResolver", TestSupport.request("transfer", null, "BankId", "01000"), null, "Transfer.CurrencyList", null));
		// For an unknown rule, the comma list in defaultRuleDef is returned as the list; with
		// null, the call fails with Sys_Rule_Not_Set.
		assertEquals(Arrays.asList(new String[] { "A", "B" }), list("ruleListResolver", admin, null, "Unknown", "A,B"));
		ContextImpl request = admin;
		assertFails("Sys_Rule_Not_Set", () -> list("ruleListResolver", admin, null, "Unknown", null));
	}

	private String message(String bean, Context request, Object input, Object extra) {
		// Same lookup-and-cast pattern, for MsgResolver beans; a null result is passed on as null.
		return ((MsgResolver) TestSupport.bean(bean)).getMessage(request, input, extra);
	}

	/** A request from a handset whose style is wcss. */
	private ContextImpl wapRequest(String trsId, IbsUser user, WCSS wcss) {
		// The style is set on the client info, and the context reads the style from there. wcss
		// may be null, as in the menu-link checks.
		WAPClientInfo info = new WAPClientInfo("HTTP.WAP", "127.0.0.1", new UAProfileImpl("p", true), Collections.EMPTY_MAP);
		info.setWCSS(wcss);
		ContextImpl request = new ContextImpl(trsId, info, Locale.CHINA);
		request.setUser(user);
		return request;
	}

	@Test
	public void messageResolvers() throws Exception {
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		// With the test certificate on the user, the signing control is expected to contain the
		// certificate's serial number in hex.
		alice.setClientCertificate(TestSupport.cert("alice"));
		assertTrue(message("csiiDigitalSignResolver", TestSupport.request("transfer", alice), null, null)
				.indexOf("iesign.CN=\"" + TestSupport.cert("alice").getSerialNumber().toString(16) + "\"") > 0);
		// Without a user there is no certificate, and the control is expected to carry invalid in
		// place of the serial.
		assertTrue(message("csiiDigitalSignResolver", TestSupport.request("transfer", null, "BankId", "01000"), null, null)
				.indexOf("iesign.CN=\"invalid\"") > 0);

		// extra is a comma list: PPP shows up as the span name in the plain-input result below,
		// and the last element names the field. Bank 01000 gets a script control with lengths 6 to
		// 8 and digits only, while bank 02000 without a user gets a plain password input.
		String control = message("csiiSecurityInputResolver", TestSupport.request("transfer", alice), null, "PPP,,TrsPassword");
		assertTrue(control, control.indexOf("PEWritePassObject(  \"/ocx/pass.cab\"") > 0);
		assertTrue(control, control.indexOf("\"minLength\":6,\"maxLength\":8") > 0);
		assertTrue(control, control.indexOf("\"accepts\":\"[0-9]\"") > 0);
		assertEquals(" PEWriteSpan(\"PPP\",  \"<input type='password' name='Pwd' size='20' maxlength='12' value='' > \"); ",
				message("csiiSecurityInputResolver", TestSupport.request("transfer", null, "BankId", "02000"), null, "PPP,,Pwd"));

		// The Chinese locale's hint for transfer; the US locale below has no hint file and gives
		// null.
		assertEquals("Check the payee before you confirm.", message("hintResolver", TestSupport.request("transfer", alice), null, null));
		// each language reads its own hint file; en_US has none
		ContextImpl english = new ContextImpl("acQuery", new ClientInfo("HTTP.WEB", "127.0.0.1"), Locale.US);
		english.setUser(alice);
		assertNull(message("hintResolver", english, null, null));
		// The acQuery hint keeps the trailing newline of its file. A second call is expected to
		// return the same String instance.
		String hint = message("hintResolver", TestSupport.request("acQuery", alice), null, null);
		assertEquals("Your balances are those of the end of the last business day.\n", hint);
		assertSame(hint, message("hintResolver", TestSupport.request("acQuery", alice), null, null));
		// A transaction with no hint gives null rather than an empty string.
		assertNull(message("hintResolver", TestSupport.request("help", alice), null, null));

		// A style built with true is expected as a stylesheet link under the locale's folder, and
		// one built with false inlined as a style block. extra carries 01000 there, where the
		// request has no user.
		assertEquals("<link href=\"/uibs/wap/zh_CN/blue.css\" type=\"text/css\" rel=\"stylesheet\"/>",
				message("wcssResolver", wapRequest("acQuery", alice, new WCSSImpl("blue", true)), null, null));
		assertEquals("<style type=\"text/css\">\r\nbody { color: #000000; }\n\r\n</style>",
				message("wcssResolver", wapRequest("acQuery", null, new WCSSImpl("default", false)), null, "01000"));
		// A browser request with plain client info gets null.
		assertNull(message("wcssResolver", TestSupport.request("acQuery", alice), null, null));

		// The image name logo is expected to become logo_blue.gif, taking the suffix from the
		// style name blue.
		assertEquals("<img src=\"/uibs/wap/zh_CN/logo_blue.gif\" alt=\"First Bank\"/>",
				message("wImageResolver", wapRequest("acQuery", alice, new WCSSImpl("blue", true)), "logo", "logo"));

		// With ParentName wapAccount, the back link is expected to lead to waproot. At waproot
		// there is no link at all. From acQuery, which has no ParentName, the link leads to
		// wapAccount.
		ContextImpl menu = wapRequest("wapMenu", alice, null);
		menu.setData("ParentName", "wapAccount");
		assertEquals("<a href=\"wapMenu.do?ParentName=waproot\">Back</a>", message("wMenuLink", menu, "wapMenu", "Back"));
		menu.setData("ParentName", "waproot");
		assertNull(message("wMenuLink", menu, "wapMenu", "Back"));
		assertEquals("<a href=\"wapMenu.do?ParentName=wapAccount\">Back</a>",
				message("wMenuLink", wapRequest("acQuery", alice, null), "wapMenu", "Back"));
		// transfer is outside the handset menu tree
		assertNull(message("wMenuLink", wapRequest("transfer", alice, null), "wapMenu", "Back"));
	}

	@Test
	public void theWapProviderDetectsHandsetsAndTheirStyle() throws Exception {
		// checkWapClient returns a profile URL or null. The x-wap-profile header is used with its
		// quotes removed. A listed user agent maps to a known profile, another handset agent to a
		// platform default, and a via header to a general default.
		DefaultWAPProvider provider = (DefaultWAPProvider) TestSupport.bean("wapProvider");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("x-wap-profile", "\"http://localhost/ua/n70.xml\"");
		assertEquals("http://localhost/ua/n70.xml", provider.checkWapClient(request));
		request = new MockHttpServletRequest();
		request.addHeader("user-agent", "Nokia6230/2.0 (04.44) Profile/MIDP-2.0");
		assertEquals("http://localhost/ua/n70.xml", provider.checkWapClient(request));
		request = new MockHttpServletRequest();
		request.addHeader("user-agent", "Mozilla/5.0 (SymbianOS/9.1)");
		assertEquals("http://dummy.com/symbianos/default.xml", provider.checkWapClient(request));
		request = new MockHttpServletRequest();
		request.addHeader("via", "1.1 wapgw");
		assertEquals("http://dummy.com/csii/default.xml", provider.checkWapClient(request));
		request = new MockHttpServletRequest();
		request.setParameter("x-wap-profile", "http://localhost/ua/test.xml");
		// A request parameter alone is not taken in product mode.
		assertNull(provider.checkWapClient(request));
		// outside product mode a parameter stands for the handset for the rest of the session
		ICachedBankRuleAttribute rules = (ICachedBankRuleAttribute) TestSupport.bean("cachedBankRuleAttribute");
		// Product mode is set back to true once the session checks below are done.
		rules.setProductMode(false);
		assertEquals("http://localhost/ua/test.xml", provider.checkWapClient(request));
		MockHttpServletRequest next = new MockHttpServletRequest();
		// The second request shares only the session, so the profile URL is expected to come back
		// from the session.
		next.setSession(request.getSession());
		assertEquals("http://localhost/ua/test.xml", provider.checkWapClient(next));
		rules.setProductMode(true);

		// loadUAProfiles returns a map keyed by profile URL. The listed profile is enabled, while
		// the parameter's test URL resolves to a disabled profile.
		UAProfile n70 = (UAProfile) provider.loadUAProfiles().get("http://localhost/ua/n70.xml");
		assertTrue(n70.isEnabled());
		assertEquals("Nokia.N70", n70.getVendor() + "." + n70.getModel());
		assertFalse(provider.resolveUAProfile("http://localhost/ua/test.xml", request).isEnabled());

		// The bearer comes from the map's Bearer entry: the listed profile gets blue,Y over GPRS
		// and default,N over CSD. A profile built with false gets default,Y even over GPRS.
		assertEquals("blue,Y", style(provider, n70, "GPRS").toString());
		assertEquals("default,N", style(provider, n70, "CSD").toString());
		assertEquals("default,Y", style(provider, new UAProfileImpl("p", false), "GPRS").toString());
		request = new MockHttpServletRequest();
		// Both calls share one request, and the second call is expected to return the first style
		// object despite its CSD bearer.
		WCSS kept = provider.resolveCSSId(n70, Collections.singletonMap("Bearer", "GPRS"), request, new MockHttpServletResponse(), Locale.CHINA);
		assertSame(kept, provider.resolveCSSId(n70, Collections.singletonMap("Bearer", "CSD"), request, new MockHttpServletResponse(), Locale.CHINA));

		WAPClientInfo info = new WAPClientInfo("HTTP.WAP", "127.0.0.1", n70, Collections.singletonMap("Bearer", "GPRS"));
		ContextImpl context = new ContextImpl("acQuery", info, Locale.CHINA);
		MockHttpSession session = new MockHttpSession();
		context.setSession(session);
		// With null, the style is resolved from the info's profile and bearer. With a given style,
		// that style is set on the info and stored in the session attribute checked below.
		provider.changeWCSS(context, null);
		assertEquals("blue,Y", info.getWCSS().toString());
		WCSS chosen = new WCSSImpl("large", false);
		provider.changeWCSS(context, chosen);
		assertSame(chosen, info.getWCSS());
		assertSame(chosen, session.getAttribute("_CSII_WCSS"));
	}

	/**
	 * A fresh request and response for each call, so no earlier choice can carry over.
	 */
	private WCSS style(DefaultWAPProvider provider, UAProfile profile, String bearer) {
		return provider.resolveCSSId(profile, Collections.singletonMap("Bearer", bearer), new MockHttpServletRequest(),
				new MockHttpServletResponse(), Locale.CHINA);
	}
}
