/* Stand-in for the web platform's software signature validator: verifies SignData against the Base64 Signature with the client's certificate. */
package com.melvitix.pe.common.security.command;

import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UIBSDigitalSignatureValidator implements DigitalSignatureValidator {
	protected Log log = LogFactory.getLog(getClass());

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public void verify(Context context) throws PeException {
		Certificate cert = (Certificate) CsiiUtils.getClientCertificate(context, null);
		String data = context.getString("SignData");
		String signature = context.getString("Signature");
		if (cert == null || data == null || signature == null) {
			throw new ValidationException("uibs.signature_is_mandatory");
		}
		boolean valid;
		try {
			valid = verify(cert, SIGNATURE_ALGORITHM, data.getBytes("UTF-8"), Base64.base64ToByteArray(signature));
		} catch (GeneralSecurityException e) {
			log.warn("fail_to_verify_signature", e);
			valid = false;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			valid = false;
		}
		if (!valid) {
			throw new ValidationException("uibs.invalid_signature");
		}
	}

	public boolean verify(Certificate certificate, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return verify(certificate.getPublicKey(), signatureAlgorithm, dataPart, signaturePart);
	}

	protected boolean verify(javax.security.cert.Certificate certificate, String signatureAlgorithm,
			byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return verify(certificate.getPublicKey(), signatureAlgorithm, dataPart, signaturePart);
	}

	private boolean verify(PublicKey key, String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature verifier = Signature.getInstance(signatureAlgorithm);
		verifier.initVerify(key);
		verifier.update(dataPart);
		return verifier.verify(signaturePart);
	}
}
