/*
 * Mutable OTP token: the type, unique id and access time come from the constructor, while the OTP
 * number and index are set afterwards.
 */
package com.melvitix.uibs.otp;

/**
 * 动态密码令牌缺省实现
 * 
 */
public class OTPTokenImpl implements OTPToken {

  private static final long serialVersionUID = 127952217772941378L;

  private String oTPType;

  private String oTPNo;

  /**
   * The router managers fill this with System.currentTimeMillis at creation, in milliseconds since
   * the epoch.
   */
  private long accessDate;

  /**
   * The router managers copy this from the server's OTPIndex reply; it is otherwise null.
   */
  private String index;
  
  /**
   * The router managers pass null here.
   */
  private String uniqueId;

  /**
   * 
   * @param otpType
   *          令牌类型
   * @param uniqueId
   * @param accessDate
   *          建立时间
   */
  public OTPTokenImpl(String otpType, String uniqueId,
      long accessDate) {
    this.accessDate = accessDate;
    this.uniqueId = uniqueId;
    this.oTPType = otpType;
  }

  public String getOTPType() {
    return oTPType;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public long getAccessDate() {
    return this.accessDate;
  }

  public void setUniqueId(String uniqueId){
    this.uniqueId = uniqueId;
  }
  
  public void setAccessDate(long accessDate) {
    this.accessDate = accessDate;
  }
  
  public String getOTPNo() {
    return oTPNo;
  }
  
  public void setOTPNo(String no) {
    this.oTPNo = no;
  }

  public String getIndex() {
    return index;
  }

  public void setIndex(String index) {
    this.index = index;
  }
  
}
