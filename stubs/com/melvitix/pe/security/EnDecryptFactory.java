/* Stand-in for the web platform's cipher factory, handing on to the JDK and BouncyCastle (which serves "RSA/NONE/PKCS1PADDING"). */
package com.melvitix.pe.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EnDecryptFactory {
	private static final EnDecryptFactory INSTANCE = new EnDecryptFactory();

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static EnDecryptFactory getInstance() {
		return INSTANCE;
	}

	/** Modulus and exponent are hex strings. */
	public static RSAPublicKey getRSAPublicKey(String modulus, String exponent) throws GeneralSecurityException {
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
	}

	public static RSAPrivateKey getRSAPrivateKey(String modulus, String exponent) throws GeneralSecurityException {
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
	}

	public byte[] enCrypt(String algorithm, byte[] data, Key key, String modePadding, byte[] iv)
			throws GeneralSecurityException {
		return crypt(Cipher.ENCRYPT_MODE, algorithm, data, key, modePadding, iv);
	}

	public byte[] deCrypt(String algorithm, byte[] data, Key key, String modePadding, byte[] iv)
			throws GeneralSecurityException {
		return crypt(Cipher.DECRYPT_MODE, algorithm, data, key, modePadding, iv);
	}

	/** transformation is a full cipher name such as "RSA/ECB/PKCS1Padding"; null means that one. */
	public byte[] enCryptForRSA(byte[] data, RSAPublicKey key, String transformation) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation == null ? "RSA/ECB/PKCS1Padding" : transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	private byte[] crypt(int mode, String algorithm, byte[] data, Key key, String modePadding, byte[] iv)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(modePadding == null ? algorithm : algorithm + "/" + modePadding);
		if (iv == null) {
			cipher.init(mode, key);
		} else {
			cipher.init(mode, key, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}
}
