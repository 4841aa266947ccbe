/*
 * Checks a certificate against a user's record and an expected issuer DN, throwing PeException on
 * a mismatch.
 */
package com.melvitix.uibs.cert;

import com.melvitix.pe.core.PeException;

public interface CertValidator {

  public void check(UserCertDef userCertDef, String issuerDN,Object cert) throws PeException ;
}
