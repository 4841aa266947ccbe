package com.melvitix.uibs.otp;

import com.melvitix.pe.accesscontrol.token.Token;

/**
 * 动态密码令牌接口
 * 
 */
public interface OTPToken extends Token {
  
  /**
   * 动态密码令牌类型
   */
  public String getOTPType();

  /**
   * 动态密码唯一标识
   */
  public String getOTPNo();
  
  /**
   * 动态密码索引
   */
  public String getIndex();
}
