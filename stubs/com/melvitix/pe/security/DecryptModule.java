/* Stand-in for the web platform's settings decryption contract. */
package com.melvitix.pe.security;

public interface DecryptModule {
	String decrypt(String fieldName, String cipherText);
}
