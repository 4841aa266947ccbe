/*
 * Checks a certificate against a user record by CN: the certificate's CN must equal the stored
 * certDN, then its issuer DN must equal the expected issuer, both ignoring case, so a certificate
 * wrong in both reports the CN mismatch.
 */
package com.melvitix.uibs.cert;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

import java.security.cert.X509Certificate;

public class CertCNValidator implements CertValidator{

  public void check(UserCertDef userCertDef,String issuerDN, Object cert) throws PeException {
    String cn=CsiiUtils.getCN((X509Certificate)cert);
    String certCN=userCertDef.getCertDN();
    if(!cn.equalsIgnoreCase(certCN))
      throw new ValidationException("uibs.invalid_client_cert",new Object[]{certCN,cn});
    String certIssuerDN=CsiiUtils.getIssuerDN(cert);
    if(!certIssuerDN.equalsIgnoreCase(issuerDN))
      throw new ValidationException("uibs.invalid_issuer",new Object[]{issuerDN,certIssuerDN});
  }

}
