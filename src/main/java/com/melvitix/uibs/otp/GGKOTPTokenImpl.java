/*
 * Base OTP token plus a check code that can be set.
 */
package com.melvitix.uibs.otp;

/**
 * 刮刮卡令牌缺省实现
 *
 */
public class GGKOTPTokenImpl extends OTPTokenImpl implements GGKOTPToken {

  /**
   * The constructor leaves this unset, so it stays null until setCheckCode supplies it.
   */
  private String checkCode;

  /**
   * 
   * @param otpType 刮刮卡令牌类型
   * @param uniqueId
   * @param accessDate
   *          建立时间
   */
  public GGKOTPTokenImpl(String otpType, String uniqueId,
      long accessDate) {
    super(otpType, uniqueId, accessDate);
  }
  
  public String getCheckCode() {
    return this.checkCode;
  }

  public void setCheckCode(String checkCode) {
    this.checkCode = checkCode;
  }
}
