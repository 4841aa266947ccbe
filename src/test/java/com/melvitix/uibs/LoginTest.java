/*
 * Drives login, logout and OTP pre-login through the context's user manager and action beans, then
 * checks the rows written to the access log tables and the events sent out. Before each test the
 * event transport is given a recorder that collects every submitted message into events, and
 * afterwards the dummy transport goes back. A login is always run as getUser, then authenticate,
 * then initUser.
 */
package com.melvitix.uibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melvitix.uibs.TestSupport.assertFails;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.accesscontrol.lc.UserRegistryItem;
import com.melvitix.pe.action.Executable;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.UserManager;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Login, logout and OTP pre-login. */
public class LoginTest {
	private final UserManager userManager = (UserManager) TestSupport.bean("ibsUserManager");
	private final JdbcTemplate db = new JdbcTemplate((DataSource) TestSupport.bean("dataSource"));
	/**
	 * A new list for each test, since JUnit 4 creates a fresh instance for every test method.
	 */
	private final List events = new ArrayList();

	@Before
	public void recordEvents() {
		((EventTransport) TestSupport.bean("eventTransport")).setTransport(new Transport() {
			public Object submit(Object data) {
				events.add(data);
				return null;
			}
		});
	}

	@After
	public void restoreEvents() {
		((EventTransport) TestSupport.bean("eventTransport")).setTransport((Transport) TestSupport.bean("dummyTransport"));
	}

	@Test
	public void loginOfAPublicTypeWritesThePublicLogAndTheEventAndLoadsTheUsersRules() throws Exception {
		// The account number and bank account type come from the request and end up in the public
		// log row.
		ContextImpl request = TestSupport.request("login", null, "BankId", "01000", "UserId", "alice", "Password", "pass1",
				"AcNo", "6222000000000001", "BankAcType", "SAV01");
		IbsUser user = (IbsUser) userManager.getUser(request);
		assertTrue(userManager.authenticate(user, request));
		userManager.initUser(user, request);

		// P, although the request carried no LoginType.
		assertEquals("P", user.getLoginType());
		assertEquals("/main.jsp", request.getData("_dynamicViewReferer"));
		// Log rows are found by the journal number the user was given during login.
		Map row = db.queryForMap("SELECT * FROM PUBLICACCESSLOG WHERE ACCESSJNLNO = ?", user.getAccessJnlNo());
		assertEquals("0", row.get("ACCESSSTATE"));
		assertEquals("6222000000000001", row.get("ACNO"));
		assertEquals("SAV01", row.get("BANKACTYPE"));
		// A successful login sends exactly one event, a monitor message.
		assertEquals(1, events.size());
		assertTrue(events.get(0).toString().contains("<EventType>monitor</EventType>"));
		ICachedBankRuleAttribute rules = (ICachedBankRuleAttribute) TestSupport.bean("cachedBankRuleAttribute");
		// initUser loaded the user's own and cif rules, which are now visible through the shared
		// rule cache.
		assertEquals("/alice/acQuery.jsp", rules.getResource(user, "DynamicURL", "acQuery").getRuleDef());
		assertEquals("cif1001", rules.getResource(user, "TrsDef", "level.Cif").getRuleDef());
	}

	@Test
	public void aWrongPasswordIsLoggedWithTheRejectCodeThenRethrown() throws Exception {
		// LoginType C sends the log entry to ACCESSLOG, whereas the P login above wrote to
		// PUBLICACCESSLOG.
		ContextImpl request = TestSupport.request("login", null, "BankId", "01000", "UserId", "alice", "Password", "bad",
				"LoginType", "C");
		final IbsUser user = (IbsUser) userManager.getUser(request);
		// The failure is logged before the exception propagates, so afterwards the row holds state
		// 4, the rejection key and the user's sequence number.
		assertFails("uibs.invalid_password", () -> userManager.authenticate(user, request));
		Map row = db.queryForMap("SELECT * FROM ACCESSLOG WHERE ACCESSJNLNO = ?", user.getAccessJnlNo());
		assertEquals("4", row.get("ACCESSSTATE"));
		assertEquals("uibs.invalid_password", row.get("ACCESSREJCODE"));
		assertEquals(Integer.valueOf(1), row.get("USERSEQ"));
		assertEquals(1, events.size());
	}

	@Test
	public void loginRules() throws Exception {
		// Each of these fails already in getUser, before any password check.
		assertLoginFails("uibs.unsupported_login_type", "BankId", "01000", "UserId", "alice", "LoginType", "E");
		assertLoginFails("uibs.bankid_is_mandatory", "UserId", "alice");
		assertLoginFails("uibs.undefined_bankid", "BankId", "09000", "UserId", "alice");
		// the bank's default login type, and a landing page by the user's status
		assertEquals("/corpMain.jsp", landing(TestSupport.request("login", null, "BankId", "02000", "UserId", "carol", "Password", "pass3")));
		// The landing page is chosen in initUser. carol gets the corporate page and bob the
		// change-password page.
		assertEquals("/changePassword.jsp", landing(TestSupport.request("login", null, "BankId", "01000", "UserId", "bob", "Password", "pass2")));
		ContextImpl request = TestSupport.request("login", null, "BankId", "01000", "UserId", "dave", "Password", "pass4");
		IbsUser dave = (IbsUser) userManager.getUser(request);
		// With status set to 2, initUser finds no valid landing URL and throws.
		dave.setStatus("2");
		assertFails("uibs.invalid_login_dynamic_url", () -> userManager.initUser(dave, request));
	}

	/**
	 * Runs the three login steps in order and returns the page initUser stored. authenticate's
	 * result is ignored.
	 */
	private String landing(ContextImpl request) throws Exception {
		IbsUser user = (IbsUser) userManager.getUser(request);
		userManager.authenticate(user, request);
		userManager.initUser(user, request);
		return (String) request.getData("_dynamicViewReferer");
	}

	private void assertLoginFails(String key, String... data) throws Exception {
		assertFails(key, () -> userManager.getUser(TestSupport.request("login", null, data)));
	}

	@Test
	public void logoutWritesStateOneAgainstTheFirstAccountOfAPublicUser() throws Exception {
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		Executable logout = (Executable) TestSupport.bean("logoutAction");
		// Logout writes a state 1 row under the same journal number, using the number of alice's
		// first account. It also sends a second event after the login's one.
		logout.execute(TestSupport.request("logout", alice));
		Map row = db.queryForMap("SELECT * FROM PUBLICACCESSLOG WHERE ACCESSSTATE = '1' AND ACCESSJNLNO = ?", alice.getAccessJnlNo());
		assertEquals("6222000000000001", row.get("ACNO"));
		assertEquals(2, events.size());

		// With no accounts left, logout has no first account and throws get_aclist_failed.
		alice.setAccounts(new ArrayList());
		assertFails("get_aclist_failed", () -> logout.execute(TestSupport.request("logout", alice)));
	}

	@Test
	public void failedOtpPreLoginsAreCountedUnderTheUser() throws Exception {
		Executable preLogin = (Executable) TestSupport.bean("otpPreLoginAction");
		// Two wrong passwords raise bob's failure counter to 2. The unknown user gets no entry at
		// all.
		for (int i = 0; i < 2; i++) {
			assertPreLoginFails(preLogin, "bob", "wrong");
		}
		assertPreLoginFails(preLogin, "nobody", "pass2");
		ResourceList failures = (ResourceList) TestSupport.bean("loginFailureList");
		assertEquals(2, ((UserRegistryItem) failures.get("bob")).getCounter());
		assertNull(failures.get("nobody"));
		// The correct password still passes after two failures.
		preLogin.execute(TestSupport.request("prelogin", null, "BankId", "01000", "UserId", "bob", "Password", "pass2"));
	}

	private void assertPreLoginFails(Executable preLogin, String userId, String password) throws Exception {
		assertFails("validation.login_failed",
				() -> preLogin.execute(TestSupport.request("prelogin", null, "BankId", "01000", "UserId", userId, "Password", password)));
	}
}
