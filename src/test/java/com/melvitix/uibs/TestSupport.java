/*
 * Builds the application's Spring web context once, on first use, and hands out its beans by name.
 * The context comes from applicationContext.xml on the classpath, with a mock servlet context
 * rooted at src/main/webapp. The other helpers build browser request contexts, log seeded users in
 * through the configured user manager, check the message key of expected failures, and load
 * certificates, a private key and text resources. bean and login both go through context(), so
 * whichever is called first pays for startup.
 */
package com.melvitix.uibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.UserManager;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;
import java.util.Scanner;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The shipped configuration started as the web app starts it, once for all tests, and requests on it.
 */
public class TestSupport {
	/**
	 * Null until the first context() call completes; read and written only under the class lock of
	 * context().
	 */
	private static XmlWebApplicationContext context;

	/**
	 * Synchronized so that concurrent first calls build only one context.
	 */
	public static synchronized WebApplicationContext context() {
		if (context == null) {
			MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
			XmlWebApplicationContext wac = new XmlWebApplicationContext();
			wac.setServletContext(servletContext);
			wac.setConfigLocation("classpath:applicationContext.xml");
			wac.refresh();
			// Stored as the root web application context, the servlet-context attribute under
			// which Spring web components look it up.
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
			// Assigned only after refresh succeeds; if refresh throws, the field stays null and
			// the next call tries again.
			context = wac;
		}
		return context;
	}

	public static Object bean(String name) {
		return context().getBean(name);
	}

	/** A request of transaction trsId from a browser, with name/value pairs as its data. */
	public static ContextImpl request(String trsId, IbsUser user, String... data) {
		ContextImpl request = new ContextImpl(trsId, new ClientInfo("HTTP.WEB", "127.0.0.1"), Locale.CHINA);
		request.setUser(user);
		// data holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < data.length; i += 2) {
			request.setData(data[i], data[i + 1]);
		}
		return request;
	}

	/** A call that may throw. */
	public interface Call {
		void run() throws Exception;
	}

	/** Asserts that call fails with the message key. */
	public static void assertFails(String key, Call call) throws Exception {
		// Both framework exception types carry a message key. Any other exception propagates and
		// fails the test, and a call that returns normally fails with the key as the message.
		try {
			call.run();
		} catch (PeException e) {
			assertEquals(key, e.getMessageKey());
			return;
		} catch (PeRuntimeException e) {
			assertEquals(key, e.getMessageKey());
			return;
		}
		fail(key);
	}

	/** A test resource as text. */
	public static String text(String name) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty resource makes next() throw NoSuchElementException.
		return new Scanner(TestSupport.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next();
	}

	/** The self-signed certificate certs/<name>.crt. */
	public static X509Certificate cert(String name) throws Exception {
		InputStream in = TestSupport.class.getResourceAsStream("/certs/" + name + ".crt");
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	/** data signed SHA1withRSA with alice's private key. */
	public static byte[] signByAlice(String data) throws Exception {
		// Strips the PEM header and footer lines and all whitespace, leaving the Base64 body that
		// PKCS8EncodedKeySpec needs.
		String pem = text("/certs/alice.key").replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(pem)));
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		// The signature covers the UTF-8 bytes, so a verifier must hash the text in the same
		// encoding.
		signer.update(data.getBytes("UTF-8"));
		return signer.sign();
	}

	/** Logs a seeded user in as the request entry does. */
	public static IbsUser login(String bankId, String userId, String password) throws Exception {
		UserManager userManager = (UserManager) bean("ibsUserManager");
		// Credentials go in as request data of the login transaction. getUser, authenticate and
		// initUser run in that order, and any of them throwing ends the login.
		ContextImpl request = request("login", null, "BankId", bankId, "UserId", userId, "Password", password);
		IbsUser user = (IbsUser) userManager.getUser(request);
		userManager.authenticate(user, request);
		userManager.initUser(user, request);
		return user;
	}
}
