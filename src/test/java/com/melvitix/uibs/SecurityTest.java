/*
 * Exercises the security beans of the shared context: per-bank PIN encryption, OTP token managers
 * talking to an OTP host through transports, the rule-driven access control command, the transfer
 * confirmation template, and certificate and signature validators. Tests log users in through
 * TestSupport and build requests that carry OTP passwords, signatures and the presented
 * certificate. They then check either a false return or the message key of the failure. RSA keys
 * and certificates come from test resources, so signatures and PIN ciphertexts are actually
 * verified.
 */
package com.melvitix.uibs;

import static com.melvitix.uibs.TestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.accesscontrol.token.TokenManager;
import com.melvitix.pe.action.Action;
import com.melvitix.pe.action.PlaceholderAction;
import com.melvitix.pe.action.Preparable;
import com.melvitix.pe.chain.Command;
import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.ContextImpl;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.transport.TransformTransport;
import com.melvitix.pe.transform.XmlTransformer;
import com.melvitix.uibs.cert.CertValidator;
import com.melvitix.uibs.cert.FJCADigitalSignatureValidator;
import com.melvitix.uibs.cert.NetsafeDigitalSignatureValidator;
import com.melvitix.uibs.cert.UserCertDef;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.uibs.otp.OTPToken;
import com.melvitix.uibs.otp.RouterSMSOTPTokenManager;
import com.melvitix.uibs.otp.RouterSimpleOTPTokenManager;
import com.melvitix.uibs.workflow.TrsConfirmTemplate;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.Test;

/** Pin modules, token managers, access control, confirmation, certificates and signatures. */
public class SecurityTest {

	@Test
	public void theBanksPinModuleEncryptsForItsPrivateKey() throws Exception {
		IPinModuleDelegate delegate = (IPinModuleDelegate) TestSupport.bean("pinModuleDelegate");
		Properties settings = new Properties();
		settings.load(getClass().getResourceAsStream("/uibs.properties"));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Builds the private key from the modulus in uibs.properties and the private exponent in a
		// resource, then decrypts the Base64 output of encrypt with PKCS#1 padding to get back the
		// original text.
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
				new BigInteger(settings.getProperty("pin.bank.modulus"), 16),
				new BigInteger(TestSupport.text("/certs/bankpin.d").trim(), 16))));
		assertEquals("secret", new String(cipher.doFinal(Base64.base64ToByteArray(delegate.encrypt(null, "secret", "02000"))), "UTF-8"));
		// without a Crypto/PinModule rule the bank uses DefaultPinModule, another key
		assertEquals(128, Base64.base64ToByteArray(delegate.encrypt(null, "secret", "01000")).length);
		// An unknown bank id fails before anything is encrypted.
		assertFails("uibs.invalid_bankid", () -> delegate.encrypt(null, "secret", "09000"));
	}

	@Test
	public void tokenManagersApplyAndVerifyAtTheOtpHost() throws Exception {
		TokenManager simple = (TokenManager) TestSupport.bean("routerSimpleOTPTokenManager");
		// verifyToken returns 1 for a password the OTP host accepts.
		assertEquals(1, simple.verifyToken(TestSupport.request("transfer", null, "OTPNo", "OTP001", "OTPPassword", "123456")));
		assertFails("uibs.otp_invalid_password",
				() -> simple.verifyToken(TestSupport.request("transfer", null, "OTPNo", "OTP001", "OTPPassword", "1")));

		RouterSMSOTPTokenManager sms = (RouterSMSOTPTokenManager) TestSupport.bean("routerSMSOTPTokenManager");
		Transport otpTransport = (Transport) TestSupport.bean("otpTransport");
		Map[] applied = new Map[1];
		// Records the last message applied for and still forwards it to the real OTP transport, so
		// both the message and the returned token can be checked.
		sms.setTransport(data -> {
			applied[0] = (Map) data;
			return otpTransport.submit(data);
		});
		// Two tokens for the same number show that each call takes the next index. The message
		// text is built from Amount and PayeeAcNo.
		ContextImpl request = TestSupport.request("transfer", null, "OTPNo", "13800000000", "Amount", "100", "PayeeAcNo", "62");
		OTPToken first = (OTPToken) sms.createToken(request);
		OTPToken second = (OTPToken) sms.createToken(request);
		assertEquals("Transfer of 100 to 62", applied[0].get("OTPMessage"));
		assertEquals("S", applied[0].get("OTPType"));
		assertEquals("S", first.getOTPType());
		assertEquals(Integer.parseInt(first.getIndex()) + 1, Integer.parseInt(second.getIndex()));
		try {
			// The host's error key comes back as the first argument of fail_to_get_otp_index.
			sms.createToken(TestSupport.request("transfer", null, "OTPNo", "unknown"));
			fail();
		} catch (PeRuntimeException e) {
			assertEquals("fail_to_get_otp_index", e.getMessageKey());
			assertEquals("uibs.otp_card_failed", e.getArgs()[0]);
		}

		TokenManager matrix = (TokenManager) TestSupport.bean("routerMatrixOTPTokenManager");
		request = TestSupport.request("transfer", null, "OTPNo", "M001", "OTPPassword", "123456");
		// Verification also rewrites OTPPassword in the request, so 123456 becomes 1,2,3,4,5,6.
		assertEquals(1, matrix.verifyToken(request));
		assertEquals("1,2,3,4,5,6", request.getData("OTPPassword"));

		RouterSimpleOTPTokenManager unreachable = new RouterSimpleOTPTokenManager();
		MultiTimeoutTcpTransport tcp = new MultiTimeoutTcpTransport();
		tcp.setHost("localhost");
		// Binds an ephemeral port and then closes it, so connections to that port are refused and
		// the manager fails with fail_to_connect_otp_server.
		ServerSocket closed = new ServerSocket(0);
		tcp.setPort(closed.getLocalPort());
		closed.close();
		TransformTransport transport = new TransformTransport();
		transport.setTransformer(new XmlTransformer());
		transport.setTransport(tcp);
		unreachable.setTransport(transport);
		assertFails("fail_to_connect_otp_server",
				() -> unreachable.verifyToken(TestSupport.request("transfer", null, "OTPNo", "OTP001")));
	}

	/** A transfer of alice, OTP and signature on, with her certificate presented. */
	private ContextImpl aliceTransfer(IbsUser alice, String otpPassword, String signData) throws Exception {
		// The signature always covers "transfer 100", so any other SignData fails verification.
		ContextImpl request = TestSupport.request("transfer", alice, "OTPPassword", otpPassword, "SignData", signData,
				"Signature", Base64.byteArrayToBase64(TestSupport.signByAlice("transfer 100")));
		// Places alice's certificate under the key the code reads the peer certificates from.
		request.setData(CsiiUtils.PEER_CERTIFICATES, new X509Certificate[] { TestSupport.cert("alice") });
		return request;
	}

	@Test
	public void accessControlChecksOtpSignatureAndPayCodeByRule() throws Exception {
		Command command = (Command) TestSupport.bean("ruleBasedAccessControlCommand");
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		// false lets the request go on. A wrong OTP password, or a signature over different data,
		// throws instead.
		assertFalse(command.execute(aliceTransfer(alice, "123456", "transfer 100"), null));
		assertFails("uibs.otp_invalid_password", () -> command.execute(aliceTransfer(alice, "000000", "transfer 100"), null));
		assertFails("uibs.invalid_signature", () -> command.execute(aliceTransfer(alice, "123456", "transfer 999"), null));
		// no OTP and no signature for an account query
		assertFalse(command.execute(TestSupport.request("acQuery", alice), null));

		IbsUser dave = TestSupport.login("01000", "dave", "pass4");
		ContextImpl request = TestSupport.request("payBill", dave, "UserId", "dave", "OTPPassword", "888888");
		// With dave's second account selected, 888888 passes and 1 is rejected with the OTP
		// password error.
		request.setData("AcBean", dave.getAccounts().get(1));
		assertFalse(command.execute(request, null));
		request.setData("OTPPassword", "1");
		assertFails("uibs.otp_invalid_password", () -> command.execute(request, null));
		// the account without a pay code needs none
		request.setData("AcBean", dave.getAccounts().get(0));
		assertFalse(command.execute(request, null));
	}

	@Test
	public void confirmationPreparesTheActionAndIssuesTheTokens() throws Exception {
		TrsConfirmTemplate template = (TrsConfirmTemplate) TestSupport.bean("trsConfirmTemplate");
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		template.setActions(Collections.singletonMap("action", new PlaceholderAction()));
		// A placeholder action is refused with system.placeholders_error.
		assertFails("system.placeholders_error", () -> template.execute(TestSupport.request("transfer", alice)));

		// A preparable action has its prepare step run. For alice's second account the template
		// then stores the data map, the OTP vendor and number, a type N OTP token, a pay-code
		// token and the signature flag.
		template.setActions(Collections.singletonMap("action", new PreparedAction()));
		ContextImpl request = TestSupport.request("transfer", alice);
		request.setData("AcBean", alice.getAccounts().get(1));
		template.execute(request);
		assertEquals("yes", request.getData("Prepared"));
		assertTrue(request.getData("_dataMap") == request.getDataMap());
		assertEquals("V1", request.getData("OTPVendorId"));
		assertEquals("OTP001", request.getData("OTPNo"));
		assertEquals("N", ((OTPToken) request.getData("_OTPToken")).getOTPType());
		assertNotNull(request.getData("_PayCodeToken"));
		assertEquals(Boolean.TRUE, request.getData("_DigitalSignEnabled"));

		IbsUser bob = TestSupport.login("01000", "bob", "pass2");
		// For bob the OTP token carries an index, while neither a signature flag nor a pay-code
		// token is set.
		request = TestSupport.request("transfer", bob, "Amount", "100", "PayeeAcNo", "62");
		template.execute(request);
		assertNotNull(((OTPToken) request.getData("_OTPToken")).getIndex());
		assertNull(request.getData("_DigitalSignEnabled"));
		assertNull(request.getData("_PayCodeToken"));
	}

	/**
	 * Marks the request when prepare is called, so the test can see that the template called it.
	 */
	static class PreparedAction implements Action, Preparable {
		public void prepare(Context context) {
			context.setData("Prepared", "yes");
		}
	}

	@Test
	public void certificateValidatorsAcceptTheUsersCertificateOnly() throws Exception {
		X509Certificate alice = TestSupport.cert("alice");
		String issuer = alice.getIssuerX500Principal().getName();
		UserCertDef def = new UserCertDef();
		// The serial number is given as upper-case hex, a form both validators accept.
		def.setCertSerialNo(alice.getSerialNumber().toString(16).toUpperCase());
		def.setCertDN("alice");
		// Both validators accept alice's certificate. Another user's certificate fails with
		// invalid_client_cert, and a wrong issuer fails with invalid_issuer.
		CertValidator[] validators = { (CertValidator) TestSupport.bean("certValidator"), (CertValidator) TestSupport.bean("certCNValidator") };
		for (int i = 0; i < validators.length; i++) {
			CertValidator validator = validators[i];
			validator.check(def, issuer, alice);
			assertFails("uibs.invalid_client_cert", () -> validator.check(def, issuer, TestSupport.cert("mallory")));
			assertFails("uibs.invalid_issuer", () -> validator.check(def, "CN=Other CA", alice));
		}
	}

	@Test
	public void signatureValidatorsVerifyARealSignature() throws Exception {
		X509Certificate cert = TestSupport.cert("alice");
		byte[] data = "transfer 100".getBytes("UTF-8");
		byte[] signature = TestSupport.signByAlice("transfer 100");
		byte[] tampered = signature.clone();
		// Flipping one bit must make verify return false, not throw.
		tampered[5] ^= 1;
		FJCADigitalSignatureValidator fjca = (FJCADigitalSignatureValidator) TestSupport.bean("fjcaDigitalSignatureValidator");
		assertTrue(fjca.verify(cert, "SHA1withRSA", data, signature));
		assertFalse(fjca.verify(cert, "SHA1withRSA", data, tampered));

		NetsafeDigitalSignatureValidator netsafe = (NetsafeDigitalSignatureValidator) TestSupport.bean("netsafeDigitalSignatureValidator");
		assertTrue(netsafe.verify(cert, "SHA1withRSA", data, signature));
		// NetSign's -100104 is a bad signature
		assertFalse(netsafe.verify(cert, "SHA1withRSA", data, tampered));
		// a NetSign failure falls back to software verification, which then serves every call
		try {
			// A 3-byte signature makes verification throw SignatureException with a message that
			// mentions length.
			netsafe.verify(cert, "SHA1withRSA", data, new byte[3]);
			fail();
		} catch (java.security.SignatureException e) {
			assertTrue(e.getMessage().indexOf("length") >= 0);
		}
		// A good signature still verifies after that failure.
		assertTrue(netsafe.verify(cert, "SHA1withRSA", data, signature));
	}
}
