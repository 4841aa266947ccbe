/*
 * Starts the real web application from src/main/webapp in an embedded Jetty server once for the
 * class, on a free localhost port. get drives it over HTTP and keeps the session cookie in a field
 * between calls. The tests read plain-text replies that begin with result= or error=, pass the
 * client certificate as a Base64 cookie, and call a bean per request through the _Bean parameter.
 * filterRules instead runs ClientCertFilter alone on mock requests, checking when a certificate
 * cookie becomes the request's peer certificates.
 */
package com.melvitix.uibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.uibs.cert.ClientCertFilter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The web app in Jetty: login and a bean on that session, and the ClientCertFilter. */
public class WebTest {
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/uibs");
		// Parent loader first, so the webapp takes classes and configuration from the test
		// classpath.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		// The connector binds a free port, which is known only after start.
		base = "http://localhost:" + connector.getLocalPort() + "/uibs/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The name=value part of the last Set-Cookie. JUnit creates a new instance per test method, so
	 * each test starts without a session.
	 */
	private String session;

	private String get(String path, String cookie, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// headers holds name/value pairs, like the data of TestSupport.request.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Either cookie alone, or both joined by "; ", with the session first.
		String cookies = session == null ? cookie : cookie == null ? session : session + "; " + cookie;
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		// Reading a header sends the request; only the value getHeaderField returns is kept, cut
		// at its first semicolon.
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			session = setCookie.substring(0, setCookie.indexOf(';'));
		}
		// Status 400 and above is read from the error stream, so an error page comes back as text
		// instead of an IOException.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies the body until read returns -1, then decodes it as UTF-8.
		for (int len; (len = in.read(buffer)) > 0;) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void theCertificateCookieServesLoginAndSigning() throws Exception {
		X509Certificate cert = TestSupport.cert("alice");
		String certCookie = "ClientCert=" + Base64.byteArrayToBase64(cert.getEncoded());
		// Login with the certificate cookie; the reply starts with result= and the user id.
		assertTrue(get("login.do?BankId=01000&UserId=alice&Password=pass1", certCookie).startsWith("result=alice"));
		// the user keeps the certificate presented at login
		String sign = get("transfer.do?_Bean=csiiDigitalSignResolver", null);
		assertTrue(sign, sign.indexOf("iesign.CN=\"" + cert.getSerialNumber().toString(16) + "\"") > 0);
		// Signs the same text as SignData with the test key. The Base64 is URL-encoded because it
		// may hold + and /.
		String signature = URLEncoder.encode(Base64.byteArrayToBase64(TestSupport.signByAlice("transfer 100")), "UTF-8");
		String query = "transfer.do?_Bean=ruleBasedAccessControlCommand&OTPPassword=123456&SignData=transfer+100&Signature=" + signature;
		// With the certificate cookie the reply is result=false; without it the reply is the
		// signature_is_mandatory error.
		assertTrue(get(query, certCookie).startsWith("result=false"));
		assertTrue(get(query, null).startsWith("error=uibs.signature_is_mandatory"));
		assertTrue(get("logout.do", null).startsWith("result=logout"));
		// a bad certificate is only logged
		session = null;
		assertTrue(get("acQuery.do?_Bean=csiiDigitalSignResolver&BankId=01000", "ClientCert=AAAA").indexOf("iesign.CN=\"invalid\"") > 0);
	}

	@Test
	public void aHandsetGetsItsStyle() throws Exception {
		// The handset headers make the server choose the listed profile and, over GPRS, the blue
		// style. _Extra carries logo,01000, and only the first reply line is compared.
		assertEquals("result=<img src=\"/uibs/wap/zh_CN/logo_blue.gif\" alt=\"First Bank\"/>",
				get("acQuery.do?_Bean=wImageResolver&_Input=logo&_Extra=logo,01000", null, "x-wap-profile",
						"http://localhost/ua/n70.xml", "Bearer", "GPRS").split("\n")[0]);
	}

	@Test
	public void filterRules() throws Exception {
		String der = Base64.byteArrayToBase64(TestSupport.cert("alice").getEncoded());
		MockFilterConfig config = new MockFilterConfig();
		// Cookie name, flag cookie and value, and trusted addresses. The flag cookie sent below is
		// y, so the flag value is expected to match regardless of case.
		config.addInitParameter("ClientCertCookieName", "KINSEC_CLIENT_CERT");
		config.addInitParameter("ClientCertFlag", "SSLVerify,Y");
		config.addInitParameter("TrustedAddresses", "127.0.0.1");
		ClientCertFilter filter = new ClientCertFilter();
		filter.init(config);
		// + and / are replaced by the tokens the filter maps back before decoding the certificate.
		Cookie cert = new Cookie("KINSEC_CLIENT_CERT", der.replace("+", "KINSECA").replace("/", "KINSECB"));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie[] { cert, new Cookie("SSLVerify", "y") });
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		assertNotNull(request.getAttribute(CsiiUtils.PEER_CERTIFICATES));
		// X509Certificate equality compares encoded forms, so the cookie must decode to the same
		// certificate.
		assertEquals(TestSupport.cert("alice"), ((X509Certificate[]) request.getAttribute(CsiiUtils.PEER_CERTIFICATES))[0]);
		// nor from an address other than the SSL front end's
		request = new MockHttpServletRequest();
		request.setRemoteAddr("192.0.2.7");
		request.setCookies(new Cookie[] { cert, new Cookie("SSLVerify", "Y") });
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		assertNull(request.getAttribute(CsiiUtils.PEER_CERTIFICATES));
		// without the flag cookie the certificate is not taken
		request = new MockHttpServletRequest();
		request.setCookies(new Cookie[] { cert });
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		assertNull(request.getAttribute(CsiiUtils.PEER_CERTIFICATES));
	}
}
