package com.melvitix.uibs;

import com.melvitix.pe.core.PeException;

/**
 * 密码管理代理类.
 */
public interface IPinModuleDelegate {

    /**
     * 密码加密.
     * @param salt
     * @param password 密码
     * @param bankId 银行号
     * @return 加密串
     * @throws PeException
     */
    public String encrypt(String salt, String password, String bankId) throws PeException;
    
}
