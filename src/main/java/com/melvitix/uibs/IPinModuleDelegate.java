package com.melvitix.uibs;

import com.melvitix.pe.core.PeException;

/**
 * 密码管理代理类.
 */
public interface IPinModuleDelegate {

    /**
     * 密码加密.
     * @param pin 密码
     * @param acName 账号
     * @param ibsTxCode
     * @return 加密串
     * @throws PeException
     */
    public String encrypt(String pin, String acName, String ibsTxCode) throws PeException;
    
}
