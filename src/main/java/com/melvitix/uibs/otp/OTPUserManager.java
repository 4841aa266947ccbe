package com.melvitix.uibs.otp;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.core.UserManager;

/**
 * OTP用户管理接口
 */
public interface OTPUserManager extends UserManager {

    /**
     * OTP预先验证
     * @param user
     * @param context
     * @throws PeException
     */
	boolean otpPreAuthenticate(User user, Context context) throws PeException;
}
