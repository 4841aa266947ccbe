/*
 * Plain holder for the certificate identity strings stored for a user.
 */
package com.melvitix.uibs.cert;

/**
 * 用户证书定义:证书DN、序列号、序号、颁发者DN
 */
public class UserCertDef {

  /**
   * CertCNValidator compares this value with the certificate's CN, ignoring case, so it must hold
   * the CN alone.
   */
  private String certDN;
  /**
   * CertValidatorImpl compares this value with the certificate's serial number, ignoring case.
   */
  private String certSerialNo;
  private String certSeqNo;
  
  private String issuerDN;

  /**
   * 证书DN
   */
  public String getCertDN() {
    return certDN;
  }

  /**
   * 证书DN
   */
  public void setCertDN(String certDN) {
    this.certDN = certDN;
  }

  /**
   * 证书序列号
   */
  public String getCertSerialNo() {
    return certSerialNo;
  }

  /**
   * 证书序列号
   */
  public void setCertSerialNo(String certSerialNo) {
    this.certSerialNo = certSerialNo;
  }

  /**
   * 证书序号 
   */
  public String getCertSeqNo() {
    return certSeqNo;
  }

  /**
   * 证书序号 
   */
  public void setCertSeqNo(String certSeqNo) {
    this.certSeqNo = certSeqNo;
  }

  /**
   * 证书颁发者DN
   */
  public String getIssuerDN() {
    return issuerDN;
  }

  /**
   * 证书颁发者DN
   */
  public void setIssuerDN(String issuerDN) {
    this.issuerDN = issuerDN;
  }
  
}
