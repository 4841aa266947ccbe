/*
 * Encrypts a password with an RSA public key and returns the ciphertext Base64-encoded. The key is
 * built once, in afterPropertiesSet, from the m and e strings set on the bean.
 */
package com.melvitix.uibs;

import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.security.EnDecryptFactory;
import com.melvitix.pe.security.PinModule;

import java.security.interfaces.RSAPublicKey;

import org.springframework.beans.factory.InitializingBean;

public class RSAPinModule implements PinModule,InitializingBean {

	public RSAPinModule(){

	}


	private String m, e;
	private RSAPublicKey pubKey;
	private String algorithm;
	public String encrypt(String salt, String password) throws PeException {
		try {
			// password.getBytes() uses the platform default charset, so the ciphertext depends on
			// it; any exception is wrapped as ibs.fail_to_encrypt.
			byte[] cipherBytes = EnDecryptFactory.getInstance().enCryptForRSA(password.getBytes(), pubKey,algorithm);
			// 使用Base64进行编码
			return Base64.byteArrayToBase64(cipherBytes);
		} catch (Exception e) {
			throw new PeException("ibs.fail_to_encrypt", e);
		}

	}

	/**
	 * Builds the key after Spring has injected m and e, so encrypt works only once this has run.
	 */
	public void afterPropertiesSet() throws Exception {
		pubKey = EnDecryptFactory.getRSAPublicKey(m, e);

	}

	public void setM(String m) {
		this.m = m;
	}

	public void setE(String e) {
		this.e = e;
	}


	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
}
