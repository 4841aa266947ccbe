/*
 * Declares limit operations on a context: check, update with a committed flag, and rollback, each
 * able to throw PeException.
 */
package com.melvitix.uibs;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface LimitControl {
	public void check(Context context) throws PeException;

	public void update(Context context, boolean commited) throws PeException;

	public void rollback(Context context) throws PeException;

}
