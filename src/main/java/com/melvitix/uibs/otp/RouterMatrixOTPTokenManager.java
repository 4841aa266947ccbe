/*
 * Matrix-card manager of type M: createToken requests an OTP from the server and keeps the
 * returned OTPIndex on the token, and verifyToken reformats the entered password before the base
 * check.
 */
package com.melvitix.uibs.otp;

import com.melvitix.pe.accesscontrol.token.Token;
import com.melvitix.pe.core.Context;

import java.util.Map;

/**
 * 多方位卡令牌的客户端令牌管理器
 */
public class RouterMatrixOTPTokenManager extends AbstractRouterOTPTokenManager {

    public Token createToken(Context context) {
        Map result = this.apply(context);
        MatrixOTPTokenImpl token = new MatrixOTPTokenImpl(this.getOTPType(), null, System
                .currentTimeMillis());
        token.setIndex((String) result.get("OTPIndex"));
        return token;
    }

    public int verifyToken(Context context) {
    	//将密码串转换为逗号分隔的格式 如 0123456789 -> 0,1,2,3,4,5,6,7,8,9
        String otpPassword=context.getString("OTPPassword");
        StringBuffer fmtOTPPassword=new StringBuffer();
        for(int i=0;i<otpPassword.length();i++){
        	if(i>0)
        		fmtOTPPassword.append(',');
        	fmtOTPPassword.append(otpPassword.charAt(i));
        }
        // This overwrites OTPPassword in the context, so a second call on the same context would
        // reformat the already comma-separated string; an empty password stays empty.
        context.setData("OTPPassword", fmtOTPPassword.toString());
        return super.verifyToken(context);
    }

    public String getOTPType() {
        return "M";
    }
}
