/*
 * Decrypts a hex-encoded RSA cipher text into a string. It uses a private key built from a modulus
 * and an exponent held in the method, and any failure becomes a runtime exception that names the
 * field.
 */
package com.melvitix.uibs;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.security.DecryptModule;
import com.melvitix.pe.security.EnDecryptFactory;

import java.security.interfaces.RSAPrivateKey;

/**
 * 默认的密码解密接口
 */
public class DefaltDecryptModule implements DecryptModule {

    public String decrypt( String fieldName, String cipherText) {
        try {

            String modulus = "a6f2ffddccec32638547ad0889669c165c64deebd900be0e7d015655be0ca7e341efd2fe5b76303c51852ffb028667b07137506ab07d8000629e0d5408e6bf164a6c5acc06af941ce762648ce56db6e93958cbb70a8801aeef34025d0f807b062aafff1347fd30502b3cc538f7d3bdb771494cbfbe37aa03607e71b5f5184c3b";
            String privateExponent = "RSA_PRIVATE_EXPONENT_PLACEHOLDER";
            String publicExponent = "10001";
            RSAPrivateKey priKey = EnDecryptFactory.getRSAPrivateKey(modulus, privateExponent);
            // The cipher text must be a hex string; its bytes are decrypted with RSA and PKCS#1
            // padding.
            byte[] pinCipherBytes = Hex2Byte.hex2Byte(cipherText);
            byte[] passwordBytes = EnDecryptFactory.getInstance().deCrypt("RSA", pinCipherBytes, priKey, "NONE/PKCS1PADDING",
                    null);
            // Bytes become text with the platform default charset.
            String pin = new String( passwordBytes);
            return pin;
        } catch (Exception e) {
            // Any failure, whether building the key, parsing the hex or decrypting, surfaces as
            // one message key carrying the field name, and the cause is not attached.
            throw new PeRuntimeException("fail_to_decrypt_pin", new Object[] { fieldName });
        }
    }

}
