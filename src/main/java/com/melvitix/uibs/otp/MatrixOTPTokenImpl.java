package com.melvitix.uibs.otp;

public class MatrixOTPTokenImpl extends OTPTokenImpl implements MatrixOTPToken {

  /**
   * 
   * @param otpType 多方位卡令牌类型
   * @param uniqueId
   * @param accessDate
   *          建立时间
   */
  public MatrixOTPTokenImpl(String otpType, String uniqueId,
      long accessDate) {
    super(otpType, uniqueId, accessDate);
  }
}
