package com.melvitix.uibs.otp;

/**
 * 多方位卡令牌接口
 */
public interface MatrixOTPToken extends OTPToken {

}
