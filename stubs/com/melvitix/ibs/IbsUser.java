/* Stand-in for the base banking product's user: login, customer, role, OTP and signing settings, accounts and own rules. */
package com.melvitix.ibs;

import com.melvitix.pe.core.Role;
import com.melvitix.pe.core.User;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class IbsUser implements User, Serializable {
	private Integer userSeq;
	private String userId;
	private String loginType;
	private String status;
	private String accessJnlNo;
	private String otpVendorId;
	private String otpNo;
	private boolean digitalSignEnabled;
	private Role role;
	private Object clientCertificate;
	private List accounts;
	private Map userRules;
	private Cif cif;

	/** The login name. */
	public String getUniqueId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getUserSeq() {
		return userSeq;
	}

	public void setUserSeq(Integer userSeq) {
		this.userSeq = userSeq;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAccessJnlNo() {
		return accessJnlNo;
	}

	public void setAccessJnlNo(String accessJnlNo) {
		this.accessJnlNo = accessJnlNo;
	}

	/** A user with an OTP vendor uses one-time passwords. */
	public boolean isOtpEnabled() {
		return otpVendorId != null;
	}

	public String getOtpVendorId() {
		return otpVendorId;
	}

	public void setOtpVendorId(String otpVendorId) {
		this.otpVendorId = otpVendorId;
	}

	public String getOtpNo() {
		return otpNo;
	}

	public void setOtpNo(String otpNo) {
		this.otpNo = otpNo;
	}

	public boolean isDigitalSignEnabled() {
		return digitalSignEnabled;
	}

	public void setDigitalSignEnabled(boolean digitalSignEnabled) {
		this.digitalSignEnabled = digitalSignEnabled;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public Object getClientCertificate() {
		return clientCertificate;
	}

	public void setClientCertificate(Object clientCertificate) {
		this.clientCertificate = clientCertificate;
	}

	public List getAccounts() {
		return accounts;
	}

	public void setAccounts(List accounts) {
		this.accounts = accounts;
	}

	public Map getUserRules() {
		return userRules;
	}

	public void setUserRules(Map userRules) {
		this.userRules = userRules;
	}

	public Cif getCif() {
		return cif;
	}

	public void setCif(Cif cif) {
		this.cif = cif;
	}

	public String toString() {
		return userId;
	}
}
