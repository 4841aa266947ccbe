/*
 * Verifies signatures through the NetSign agent and falls back to the inherited software check
 * when the agent cannot be used. The constructor initializes the agent, and each call retries
 * initialization until it succeeds. Any server error other than the one code treated as a bad
 * signature sets softModuleEnabled, and from then on every call on this instance goes straight to
 * the software check.
 */
package com.melvitix.uibs.cert;

import cn.com.infosec.netsign.agent.NetSignAgent;
import cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import cn.com.infosec.netsign.agent.exception.ServerProcessException;

import com.melvitix.pe.common.security.command.UIBSDigitalSignatureValidator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * 使用NetSign服务器验签,服务器出错时改用软件验签
 */
public class NetsafeDigitalSignatureValidator extends UIBSDigitalSignatureValidator {

  /**
   * Set only after NetSignAgent.initialize succeeds; while it is false, each verify call tries to
   * initialize again.
   */
  private boolean initFlag=false;
  private boolean softModuleEnabled=false;
  
  public NetsafeDigitalSignatureValidator() {
    this.initNetSign();
  }
  
  private synchronized void initNetSign() {
    if (!this.initFlag) {
      try {
        NetSignAgent.initialize();
        this.initFlag = true;
      } catch (NetSignAgentException e) {
        log.error("NetSignAgent fail to initialize",e);
      }
    }
  }

  public boolean verify(Certificate certificate, String signatureAlgorithm,
      byte[] dataPart, byte[] signaturePart) throws InvalidKeyException,
      NoSuchAlgorithmException, SignatureException {
    if(this.softModuleEnabled)
      return super.verify(certificate, signatureAlgorithm, dataPart,
          signaturePart);
    try {
      this.initNetSign();
      if (!this.initFlag) {
        return super.verify(certificate, signatureAlgorithm, dataPart,
            signaturePart);
      } else {
        // An X509Certificate is passed whole; any other certificate type passes only its public
        // key.
        if (certificate instanceof X509Certificate) {
          NetSignAgent.rawVerify(dataPart, signaturePart, null,
              (X509Certificate) certificate);
        } else {
          NetSignAgent.rawVerify(dataPart, signaturePart, null, certificate
              .getPublicKey());
        }
        // rawVerify reports a bad signature by throwing, so a normal return means the signature
        // matched.
        return true;
      }
    } catch (Exception ex) {
      if (ex instanceof ServerProcessException) {
        int errorCode=((ServerProcessException)ex).getErrorCode();
        //错误码-100104视为验签失败
        if(errorCode==-100104)
          return false;
      }
      //其他错误,关闭硬件模块,退回软件校验
      log.error("Netsafe Server fail, try software module!",ex);
      this.softModuleEnabled=true;
      return super.verify(certificate, signatureAlgorithm, dataPart,
          signaturePart);
    } 
  }
  
  /**
   * This overload for the older certificate type never uses the NetSign agent.
   */
  protected boolean verify(javax.security.cert.Certificate certificate, 
      String signatureAlgorithm, byte[] dataPart, byte[] signaturePart)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    return super.verify(certificate, signatureAlgorithm, dataPart, signaturePart);
  }
}
