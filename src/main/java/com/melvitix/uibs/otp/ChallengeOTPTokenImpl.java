/*
 * OTP token that adds a challenge string to the base token fields.
 */
package com.melvitix.uibs.otp;

public class ChallengeOTPTokenImpl extends OTPTokenImpl implements
    ChallengeOTPToken {

  /**
   * The constructor leaves this unset, so it stays null until setChallenge is called.
   */
  private String challenge;

  /**
   * 
   * @param otpType 口令卡令牌类型
   * @param uniqueId
   * @param accessDate
   *          建立时间
   */
  public ChallengeOTPTokenImpl(String otpType, String uniqueId,
      long accessDate) {
    super(otpType, uniqueId, accessDate);
  }

  public String getChallenge() {
    return this.challenge;
  }

  public void setChallenge(String challenge) {
    this.challenge = challenge;
  }
}
