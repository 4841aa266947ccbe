/*
 * Servlet filter that turns a client certificate carried in a cookie into a request attribute for
 * requests from listed addresses. An optional flag cookie must hold the configured value before
 * the certificate cookie is read. The Base64 text is decoded, parsed as X.509 and stored as a
 * one-element array under javax.net.ssl.peer_certificates. Every request continues down the chain,
 * with or without a certificate.
 */
package com.melvitix.uibs.cert;

import com.melvitix.pe.common.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 客户端证书过滤器,从cookie中取得客户端证书并放入请求属性
 * The cookies are taken only from the TrustedAddresses, those of the SSL front end that sets them.
 */
public class ClientCertFilter implements Filter {

  private Log log = LogFactory.getLog(this.getClass());
  private String clientCertCookieName;
  private String clientCertFlagName;
  private String clientCertFlagValue;
  /**
   * Empty by default, so with no TrustedAddresses parameter no request ever gets the certificate
   * attribute.
   */
  private List trustedAddresses = Collections.EMPTY_LIST;
  
  public void destroy() {
  }
  
  public void init(FilterConfig config) throws ServletException {
    clientCertCookieName=config.getInitParameter("ClientCertCookieName");
    String clientCertFlag=config.getInitParameter("ClientCertFlag");
    if(clientCertFlag!=null){
      // ClientCertFlag has the form name,value; for "F,Y" the cookie named F must hold Y.
      String[] nameAndValue=clientCertFlag.split(",");
      clientCertFlagName=nameAndValue[0];
      clientCertFlagValue=nameAndValue[1];
    }
    String trusted=config.getInitParameter("TrustedAddresses");
    // Entries are matched exactly against getRemoteAddr, so a space after a comma in the parameter
    // keeps that address from matching.
    if(trusted!=null)
      trustedAddresses=Arrays.asList(trusted.split(","));
  }

  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    Cookie[] cookies=((HttpServletRequest)request).getCookies();
    if (cookies != null && trustedAddresses.contains(request.getRemoteAddr())) {
      // A later cookie with the same name overwrites an earlier one in the map.
      Map cookieMap=new HashMap(cookies.length);
      for(int i=0;i<cookies.length;i++){
        cookieMap.put(cookies[i].getName(), cookies[i].getValue());
      }
      String base64Cert=null;
      if(clientCertFlagName!=null){
        String sslVerifyCert=(String)cookieMap.get(clientCertFlagName);
        // Only the cookie value is upper-cased, so the configured flag value must be written in
        // upper case to ever match.
        if(sslVerifyCert==null || !sslVerifyCert.toUpperCase().equals(clientCertFlagValue))
          base64Cert=null;
        else
          base64Cert=(String)cookieMap.get(clientCertCookieName);
      }else{
        base64Cert=(String)cookieMap.get(clientCertCookieName);
      }
      // For this one cookie name only, the placeholder tokens are turned back into the Base64
      // characters + and / before decoding.
      if(base64Cert!=null && clientCertCookieName.equals("KINSEC_CLIENT_CERT")){
        base64Cert = base64Cert.replaceAll("KINSECA", "+");
        base64Cert = base64Cert.replaceAll("KINSECB", "/");
      }
      if(base64Cert!=null){
        InputStream in = new ByteArrayInputStream(Base64.base64ToByteArray(base64Cert));
        try {
          CertificateFactory cf=CertificateFactory.getInstance("X.509");
          X509Certificate[] clientCert=new X509Certificate[1];
          clientCert[0]=(X509Certificate)cf.generateCertificate(in);
          request.setAttribute("javax.net.ssl.peer_certificates", clientCert);
        }catch (CertificateException e) {
          // A malformed certificate is only logged, and the request goes on without the attribute.
          log.error(e);
        }
      }
    }
    chain.doFilter(request, response);

  }

}
