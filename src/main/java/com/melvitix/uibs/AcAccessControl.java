package com.melvitix.uibs;

import com.melvitix.ibs.Account;
import com.melvitix.ibs.IbsUser;

import java.util.List;

/**
 * 账户操作权限检查接口.
 * 对卡号、卡状态以及操作员权限进行校验
 */
public interface AcAccessControl {
	
	
	/**
	 * 校验卡号状态与操作员权限.
	 * @param user
	 * @param ibsTxCode
	 * @param acNo
	 * @param curType
	 * @return 账户信息
	 */
	public Account check(IbsUser user, String ibsTxCode, String acNo, String curType);
	
	/**
	 * 查询列表.
	 * @param user
	 * @param ibsTxCode
	 * @param curType
	 * @return 账户列表
	 */
	public List getList(IbsUser user, String ibsTxCode, String curType);
	
}
