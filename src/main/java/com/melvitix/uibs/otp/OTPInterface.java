/*
 * Declares OTP operations on a user's device. Each takes the request Context and an OTP vendor id
 * and reports failure with PeException; validate and bind also take the device number, and sync
 * also takes a type and a vendor string.
 */
package com.melvitix.uibs.otp;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * 动态密码接口定义
 * 
 */
public interface OTPInterface {

  public void validateApply(Context context, String otpVendorId)
			throws PeException;

  public void validate(Context context, String otpVendorId, String otpNo)
			throws PeException;

	public void bind(Context context, String otpVendorId, String otpNo)
			throws PeException;

	public void unbind(Context context, String otpVendorId)
			throws PeException;

	public void lost(Context context, String otpVendorId) throws PeException;

	public void unlost(Context context, String otpVendorId) throws PeException;

	public void unlock(Context context, String otpVendorId) throws PeException;

	public void sync(Context context, String otpVendorId, String otpType,
			String otpVendor) throws PeException;

}
