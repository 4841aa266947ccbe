/*
 * Overrides both verification overloads so that each passes the certificate's public key, the
 * algorithm name and the data and signature bytes to DigitalSignatureUtil.verifyForFJCA and
 * returns its result; the certificate is used only for its key.
 */
package com.melvitix.uibs.cert;

import com.melvitix.pe.common.security.DigitalSignatureUtil;
import com.melvitix.pe.common.security.command.UIBSDigitalSignatureValidator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;

public class FJCADigitalSignatureValidator extends UIBSDigitalSignatureValidator {

  public boolean verify(Certificate certificate, String signatureAlgorithm,
      byte[] dataPart, byte[] signaturePart) throws InvalidKeyException,
      NoSuchAlgorithmException, SignatureException {
    return DigitalSignatureUtil.verifyForFJCA(certificate.getPublicKey(), signatureAlgorithm,
        dataPart, signaturePart);
  }

  /**
   * Handles certificates of the older javax.security.cert type in the same way.
   */
  protected boolean verify(javax.security.cert.Certificate certificate, 
      String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    return DigitalSignatureUtil.verifyForFJCA(certificate.getPublicKey(), signatureAlgorithm,
        dataPart, signaturePart);
  }
}
