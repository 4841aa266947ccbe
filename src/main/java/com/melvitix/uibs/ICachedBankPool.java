package com.melvitix.uibs;

/**
 * 银行本地缓存接口.
 */
public interface ICachedBankPool {
	
	/**
	 * 查询.
	 * @param bankId
	 * @return Bank object
	 */
	public Bank getResource(String bankId);
}
