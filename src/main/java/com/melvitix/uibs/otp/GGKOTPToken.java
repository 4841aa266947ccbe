/*
 * OTP token that also exposes a check code string.
 */
package com.melvitix.uibs.otp;

/**
 * 刮刮卡令牌接口
 */
public interface GGKOTPToken extends OTPToken {

  public String getCheckCode();
}
