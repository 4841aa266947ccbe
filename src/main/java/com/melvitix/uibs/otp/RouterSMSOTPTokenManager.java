/*
 * SMS OTP manager of type S: createToken submits an apply request, with OTPMessage text built by
 * the formatter when one is set, and stores the returned OTPIndex on a new token.
 */
package com.melvitix.uibs.otp;

import com.melvitix.pe.accesscontrol.token.Token;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.TransformException;

import java.util.Map;

/**
 * SMS动态密码的客户端令牌管理器
 */
public class RouterSMSOTPTokenManager extends AbstractRouterOTPTokenManager {

    private Formatter extraMessageFormatter;

    /**
     * With no formatter, or when formatting throws TransformException, this returns null, so the
     * request goes out without OTPMessage and the error is not reported.
     */
    protected String resolveExtraMessage(Context context) {
        if (this.extraMessageFormatter != null) {
            try {
                return (String) this.extraMessageFormatter.format(context, null);
            } catch (TransformException e) {
                return null;
            }
        } else
            return null;
    }

    public Token createToken(Context context) {
        Map result = this.apply(context);
        OTPTokenImpl token = new OTPTokenImpl(this.getOTPType(), null, System.currentTimeMillis());
        // OTPIndex is read from the apply reply; if the server leaves it out, the token's index
        // stays null.
        token.setIndex((String) result.get("OTPIndex"));
        return token;
    }

    public String getOTPType() {
        return "S";
    }

    /**
     * 生成短信附加信息的格式化器
     * <p>
     * 使用上下文格式化出附加信息.
     * 可不设置,此时不附加额外信息.
     * </p>
     * @param extraMessageFormatter
     */
    public void setExtraMessageFormatter(Formatter extraMessageFormatter) {
        this.extraMessageFormatter = extraMessageFormatter;
    }
}
