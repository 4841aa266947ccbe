/*
 * Token manager that serves one OTP type, exposed as a short code (the router subclasses return M,
 * S or N), and defines uibs error keys for card failures.
 */
package com.melvitix.uibs.otp;

import com.melvitix.pe.accesscontrol.token.TokenManager;

/**
 * OTP客户端令牌管理器接口
 */
public interface OTPTokenManager extends TokenManager {

	public String OTP_ERROR_CARD_LOCKED = "uibs.otp_card_locked";

	public String OTP_ERROR_CARD_EXPIRED = "uibs.otp_card_expired";

	public String OTP_ERROR_CARD_OUTOFSYNC = "uibs.otp_card_outofsync";

	public String OTP_ERROR_CARD_CHALLENGETIMEOUT = "uibs.otp_card_challengetimeout";

	public String OTP_ERROR_CARD_FAILED = "uibs.otp_card_failed";

	public String OTP_ERROR_INVALID_PASSWORD = "uibs.otp_invalid_password";

	/**
	 * 令牌管理器支持的口令卡类型
	 */
	public String getOTPType();

}
