/*
 * Runs view-related beans of the shipped configuration against request contexts for the seeded
 * banks 01000 and 02000: the help action, the dynamic-view and version commands, and the
 * rule-based field validators. The chosen view is read back from the _dynamicViewReferer data
 * item, and the help action may also write HelpContent. validate calls a validator through
 * whichever of the two base classes it extends and boxes a boolean result, so both kinds compare
 * against one Object. Failures are checked by message key through TestSupport.assertFails.
 */
package com.melvitix.uibs;

import static com.melvitix.uibs.TestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.chain.Command;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.validation.AbstractBreakableValidator;
import com.melvitix.pe.validation.AbstractValidator;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Help, dynamic views, view versions and field validators. */
public class ViewTest {
	/**
	 * A null attribute map, so those tests depend on the configured rules alone.
	 */
	private static final Map NO_ATTRIBUTES = null;

	@Test
	public void helpShowsThePagesContentOrLinksToIt() throws Exception {
		Executable help = (Executable) TestSupport.bean("helpAction");
		// Bank 01000 shows help inline: the page's text goes to HelpContent and the view to
		// /help.jsp.
		ContextImpl request = TestSupport.request("help", null, "BankId", "01000", "PageNo", "transfer");
		help.execute(request);
		assertEquals("How to transfer", request.getData("HelpContent"));
		assertEquals("/help.jsp", request.getData("_dynamicViewReferer"));
		// The logged-in user supplies the bank; an unknown page falls back to the general help
		// text.
		request = TestSupport.request("help", TestSupport.login("01000", "dave", "pass4"), "PageNo", "unknown");
		help.execute(request);
		assertEquals("General help", request.getData("HelpContent"));
		// bank 02000 links to the page
		request = TestSupport.request("help", null, "BankId", "02000", "PageNo", "transfer");
		help.execute(request);
		assertEquals("/help/transfer.html", request.getData("_dynamicViewReferer"));
		assertNull(request.getData("HelpContent"));

		// Bank 02000 has no fallback for an unknown page. An unknown bank, and a request with
		// neither user nor BankId, fail with their own keys.
		assertFails("uibs.pls_define_help_rule", () -> help.execute(TestSupport.request("help", null, "BankId", "02000", "PageNo", "unknown")));
		assertFails("uibs.invalid_bank_id", () -> help.execute(TestSupport.request("help", null, "BankId", "09000")));
		assertFails("uibs.both_user_and_bankid_is_null", () -> help.execute(TestSupport.request("help", null)));
	}

	private String view(String bean, ContextImpl request) throws Exception {
		// The command is required to return false; the view is then whatever it put in the data
		// item, or null if it set none.
		assertFalse(((Command) TestSupport.bean(bean)).execute(request, Collections.EMPTY_MAP));
		return (String) request.getData("_dynamicViewReferer");
	}

	@Test
	public void dynamicViewsByBankUserLoginTypeAndVersion() throws Exception {
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		// Bank 01000 without a user gets the bank's view, while the logged-in user gets a view of
		// their own.
		assertEquals("/bank1/acQuery.jsp", view("ruleBasedDynamicViewCommand", TestSupport.request("acQuery", null, "BankId", "01000")));
		assertEquals("/alice/acQuery.jsp", view("ruleBasedDynamicViewCommand", TestSupport.request("acQuery", alice)));
		ContextImpl request = TestSupport.request("prelogin", null, "BankId", "02000");
		// prelogin for bank 02000 gives the corporate login view and sets LoginType to C. Logout
		// fills BankId and LoginType P from the user.
		assertEquals("/corpLogin.jsp", view("ruleBasedDynamicViewCommand", request));
		assertEquals("C", request.getData("LoginType"));
		request = TestSupport.request("logout", alice);
		assertEquals("/logout.jsp", view("ruleBasedDynamicViewCommand", request));
		assertEquals("01000", request.getData("BankId"));
		assertEquals("P", request.getData("LoginType"));
		// an unknown bank keeps the view
		assertNull(view("ruleBasedDynamicViewCommand", TestSupport.request("acQuery", null, "BankId", "09000")));

		// The version command maps the user to the v2 page, while bank 02000 without a user gets
		// no view.
		assertEquals("/transfer_v2.jsp", view("multiVersionViewCommand", TestSupport.request("transfer", alice)));
		assertNull(view("multiVersionViewCommand", TestSupport.request("transfer", null, "BankId", "02000")));
	}

	private Object validate(String bean, String trsId, IbsUser user, String field, Object value, Map attributes)
			throws Exception {
		// Every validation runs with BankId 01000 in the data, with or without a user.
		ContextImpl request = TestSupport.request(trsId, user, "BankId", "01000");
		Object validator = TestSupport.bean(bean);
		// An AbstractValidator's result is returned as is, while the breakable kind's boolean is
		// boxed. The error key is always invalid_ followed by the field name.
		if (validator instanceof AbstractValidator) {
			return ((AbstractValidator) validator).validate(field, value, attributes, "invalid_" + field, request);
		}
		return Boolean.valueOf(((AbstractBreakableValidator) validator).validate(field, value, attributes, "invalid_" + field, request));
	}

	private void assertInvalid(String key, String bean, String trsId, IbsUser user, String field, Object value, Map attributes)
			throws Exception {
		assertFails(key, () -> validate(bean, trsId, user, field, value, attributes));
	}

	@Test
	public void requiredAndFilterRules() throws Exception {
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		// the product's rule, then the bare field, then the attribute
		assertEquals(Boolean.TRUE, validate("ruleRequired", "transfer", alice, "form.Memo", " ", NO_ATTRIBUTES));
		// Amount is required on transfer, so null fails. The key keeps the full field name,
		// invalid_form.Amount.
		assertInvalid("invalid_form.Amount", "ruleRequired", "transfer", alice, "form.Amount", null, NO_ATTRIBUTES);
		// The attribute turns the requirement off for Other; without it the empty string fails,
		// and an Integer value gives FALSE.
		assertEquals(Boolean.TRUE, validate("ruleRequired", "acQuery", null, "Other", "", Collections.singletonMap("ruleRequired", "false")));
		assertInvalid("invalid_Other", "ruleRequired", "acQuery", null, "Other", "", NO_ATTRIBUTES);
		assertEquals(Boolean.FALSE, validate("ruleRequired", "acQuery", null, "Other", Integer.valueOf(5), NO_ATTRIBUTES));

		// Expects FALSE for Memo on transfer, TRUE for Fee on transferConfirm, and TRUE for Memo
		// on acQuery with the N attribute.
		assertEquals(Boolean.FALSE, validate("ruleFilter", "transfer", alice, "Memo", "x", NO_ATTRIBUTES));
		assertEquals(Boolean.TRUE, validate("ruleFilter", "transferConfirm", null, "Fee", "x", NO_ATTRIBUTES));
		assertEquals(Boolean.TRUE, validate("ruleFilter", "acQuery", null, "Memo", "x", Collections.singletonMap("ruleFilter", "N")));
		// no bare-field rule for the filter
		assertEquals(Boolean.FALSE, validate("ruleFilter", "CurrencyList", null, "Memo", "x", NO_ATTRIBUTES));
	}

	@Test
	public void lengthAndPatternRules() throws Exception {
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		// alice's branch allows 20 bytes of memo (the system 30), counted in UTF-8 for zh_CN
		assertEquals("中文中文中文", validate("ruleLength", "transfer", alice, "Memo", "中文中文中文", NO_ATTRIBUTES));
		assertInvalid("invalid_Memo", "ruleLength", "transfer", alice, "Memo", "中文中文中文中", NO_ATTRIBUTES);
		// Without a user the system limit applies, so 21 ASCII bytes pass.
		assertEquals("123456789012345678901", validate("ruleLength", "transfer", null, "Memo", "123456789012345678901", NO_ATTRIBUTES));
		assertInvalid("invalid_UserId", "ruleLength", "login", null, "UserId", "abc", NO_ATTRIBUTES);
		// A single-number attribute 4 rejects abc, while a min,max attribute written 3, 20 accepts
		// abcd. With no rule and no attribute, the call fails with pattern_is_not_defined.
		assertInvalid("invalid_Code", "ruleLength", "login", null, "Code", "abc", Collections.singletonMap("ruleLength", "4"));
		assertEquals("abcd", validate("ruleLength", "login", null, "Code", "abcd", Collections.singletonMap("ruleLength", "3, 20")));
		assertInvalid("pattern_is_not_defined", "ruleLength", "login", null, "Code", "abc", NO_ATTRIBUTES);

		// The Amount pattern accepts 100.25 and rejects 1e3; the UserId pattern on login rejects
		// Alice.
		assertEquals("100.25", validate("ruleRegexPattern", "transfer", alice, "Amount", "100.25", NO_ATTRIBUTES));
		assertInvalid("invalid_Amount", "ruleRegexPattern", "transfer", alice, "Amount", "1e3", NO_ATTRIBUTES);
		assertInvalid("invalid_UserId", "ruleRegexPattern", "login", null, "UserId", "Alice", NO_ATTRIBUTES);
		// The regex validator reads its attribute under the key rulePattern, not the bean's name.
		assertEquals("ab", validate("ruleRegexPattern", "login", null, "Code", "ab", Collections.singletonMap("rulePattern", "[a-z]+")));
		assertInvalid("pattern_is_not_defined", "ruleRegexPattern", "login", null, "Code", "ab", NO_ATTRIBUTES);
	}
}
