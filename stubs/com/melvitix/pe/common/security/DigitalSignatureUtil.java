/* Stand-in for the web platform's signature helper, handing on to the JDK. */
package com.melvitix.pe.common.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class DigitalSignatureUtil {
	public static boolean verifyForFJCA(PublicKey key, String algorithm, byte[] data, byte[] signature)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}
}
