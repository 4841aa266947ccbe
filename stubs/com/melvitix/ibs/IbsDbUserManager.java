/* Stand-in for the base banking product's user manager: reads the seeded users with their customer, role and accounts, and checks the password. */
package com.melvitix.ibs;

import com.melvitix.pe.accesscontrol.rc.support.RolePool;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;
import com.melvitix.pe.validation.ValidationException;
import com.melvitix.uibs.IbsAccount;
import com.melvitix.uibs.ICachedBankAcTypeAttribute;
import com.melvitix.uibs.otp.OTPUserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.orm.ibatis.SqlMapClientOperations;

public class IbsDbUserManager implements OTPUserManager {
	private SqlMapClientOperations sqlMap;
	private RolePool rolePool;
	private ICachedBankAcTypeAttribute cachedBankAcTypeAttribute;

	/** The user named by BankId and UserId, or null. */
	public User getUser(Context context) throws PeException {
		Map param = new HashMap();
		param.put("BankId", context.getString("BankId"));
		param.put("UserId", context.getString("UserId"));
		Map row = (Map) sqlMap.queryForObject("user.loadUser", param);
		if (row == null) {
			return null;
		}
		Cif cif = new Cif();
		cif.setCifSeq((Integer) row.get("CifSeq"));
		cif.setCifNo((String) row.get("CifNo"));
		cif.setBankSeq((Integer) row.get("BankSeq"));
		cif.setBankId((String) row.get("BankId"));
		cif.setBranchSeq((Integer) row.get("BranchSeq"));
		cif.setDeptSeq((Integer) row.get("DeptSeq"));
		IbsUser user = new IbsUser();
		user.setCif(cif);
		user.setUserSeq((Integer) row.get("UserSeq"));
		user.setUserId((String) row.get("UserId"));
		user.setStatus((String) row.get("Status"));
		user.setOtpVendorId((String) row.get("OTPVendorId"));
		user.setOtpNo((String) row.get("OTPNo"));
		user.setDigitalSignEnabled("Y".equals(row.get("SignEnabled")));
		user.setRole(rolePool.getRole((String) row.get("RoleName")));
		user.setClientCertificate(CsiiUtils.getClientCertificate(context, null));
		user.setAccounts(loadAccounts(cif));
		return user;
	}

	private List loadAccounts(Cif cif) {
		List accounts = new ArrayList();
		for (Iterator it = sqlMap.queryForList("user.loadAccounts", cif.getCifSeq()).iterator(); it.hasNext();) {
			Map row = (Map) it.next();
			IbsAccount account = new IbsAccount();
			account.setId((String) row.get("AcNo"));
			account.setAcSeq(row.get("AcSeq"));
			account.setName((String) row.get("AcName"));
			account.setBankAcType((String) row.get("BankAcType"));
			account.setBankId(cif.getBankId());
			Map attributes = cachedBankAcTypeAttribute.getResource(account.getBankAcType());
			account.setAttributes(attributes == null ? new HashMap() : attributes);
			accounts.add(account);
		}
		return accounts;
	}

	/** A wrong Password fails with uibs.invalid_password. */
	public boolean authenticate(User user, Context context) throws PeException {
		if (!otpPreAuthenticate(user, context)) {
			throw new ValidationException("uibs.invalid_password");
		}
		return true;
	}

	/** The password check before a one-time password is sent. */
	public boolean otpPreAuthenticate(User user, Context context) throws PeException {
		String password = (String) sqlMap.queryForObject("user.loadPassword", ((IbsUser) user).getUserSeq());
		return password.equals(context.getString("Password"));
	}

	/** The user needs nothing more once loaded. */
	public void initUser(User user, Context context) throws PeException {
	}

	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}

	public void setRolePool(RolePool rolePool) {
		this.rolePool = rolePool;
	}

	public void setCachedBankAcTypeAttribute(ICachedBankAcTypeAttribute cachedBankAcTypeAttribute) {
		this.cachedBankAcTypeAttribute = cachedBankAcTypeAttribute;
	}
}
