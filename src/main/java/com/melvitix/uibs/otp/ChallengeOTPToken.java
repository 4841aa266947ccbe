package com.melvitix.uibs.otp;

/**
 * 口令卡令牌接口
 */
public interface ChallengeOTPToken extends OTPToken {
    /**
     * 口令卡挑战码
     */
    public String getChallenge();
}
