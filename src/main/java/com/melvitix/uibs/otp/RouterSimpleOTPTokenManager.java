/*
 * Manager of type N that keeps the base flow, so createToken contacts no server.
 */
package com.melvitix.uibs.otp;

/**
 * 简单动态密码的客户端令牌管理器
 */
public class RouterSimpleOTPTokenManager extends AbstractRouterOTPTokenManager {

    public String getOTPType() {
        return "N";
    }
}
