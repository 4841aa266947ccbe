/*
 * Declares one authenticate method that returns true on success and may throw PeException.
 */
package com.melvitix.uibs;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.User;

public interface PasswordValidator {
    /**
     * 根据context和参数user所带的信息决定是否认证通过.
     */
    public boolean authenticate(User user, Context context) throws PeException;
}
