/*
 * Checks a certificate against a user record by serial number rather than CN: the certificate's
 * serial must equal the stored certSerialNo, then its issuer DN must equal the expected issuer,
 * both ignoring case, so hex digits in either case match.
 */
package com.melvitix.uibs.cert;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

public class CertValidatorImpl implements CertValidator {

  public void check(UserCertDef userCertDef, String issuerDN,Object cert)
      throws PeException {
    String sn=CsiiUtils.getSN(cert);
    String certSerialNo=userCertDef.getCertSerialNo();
    if(!sn.equalsIgnoreCase(certSerialNo))
      throw new ValidationException("uibs.invalid_client_cert",new Object[]{certSerialNo,sn});
    String certIssuerDN=CsiiUtils.getIssuerDN(cert);
    if(!certIssuerDN.equalsIgnoreCase(issuerDN))
      throw new ValidationException("uibs.invalid_issuer",new Object[]{issuerDN,certIssuerDN});
  }
}
