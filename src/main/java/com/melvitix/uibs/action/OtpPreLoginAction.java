/*
 * Runs the OTP pre-login check: the OTP user manager resolves the user from the request context
 * and then pre-authenticates it. A failed check records the user in the failure resource list
 * before the exception is thrown. Both an unknown user and a failed check throw the same
 * validation.login_failed key, so callers cannot tell them apart.
 */
package com.melvitix.uibs.action;

import com.melvitix.pe.accesscontrol.ResourceItem;
import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.accesscontrol.lc.UserRegistryItem;
import com.melvitix.pe.accesscontrol.lc.UserRegistryItemImpl;
import com.melvitix.pe.action.AbstractExecutableAction;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.uibs.otp.OTPUserManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OtpPreLoginAction extends AbstractExecutableAction{

	private OTPUserManager otpUserManager;
	private ResourceList failureResourceList;
	protected Log logger = LogFactory.getLog(getClass());

	public OtpPreLoginAction() {
	}

	public void execute(Context context) throws PeException{
		// Collaborators are reached through the getters, so a subclass overriding them changes
		// where users are looked up and where failures go.
		User user = getOtpUserManager().getUser(context);
		// An unknown user is rejected without touching the failure list.
		if (user == null) {
			throw new ValidationException("validation.login_failed");
		}
		if (getOtpUserManager().otpPreAuthenticate(user, context) == false) {
			registerUserAfterFailure(user, context.getClientInfo());
			throw new ValidationException("validation.login_failed");
		}
	}


	/**
	 * OTP预认证失败后调用此方法，将该用户登记到失败资源列表中。
	 * */
	protected void registerUserAfterFailure(User user, ClientInfo clientInfo) {
		// The unique id is the key in the failure list; without one the item cannot be stored, so
		// the call is refused after a fatal log entry.
		String uniqueId=user.getUniqueId();
		if(uniqueId==null){
			logger.fatal("registerUserAfterFailure should be called only after trying to login to a valid user with a wrong password");
			throw new PeRuntimeException("system.invalid_failure_registry");
		}
		UserRegistryItem item = new UserRegistryItemImpl(); 
		// Each new item starts with a count of 1 and the current time in milliseconds.
		item.setCounter(1);
		item.setAccessDate(System.currentTimeMillis());
		item.setUser(user);
		item.setClientInfo(clientInfo);
		getFailureResourceList().add(uniqueId, (ResourceItem)item);
	}

	public ResourceList getFailureResourceList() {
		return failureResourceList;
	}

	public void setFailureResourceList(ResourceList registry) {
		this.failureResourceList = registry;
	}

	public OTPUserManager getOtpUserManager() {
		return otpUserManager;
	}

	public void setOtpUserManager(OTPUserManager otpUserManager) {
		this.otpUserManager = otpUserManager;
	}
}
