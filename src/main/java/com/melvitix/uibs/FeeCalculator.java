package com.melvitix.uibs;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * 收费公式
 */
public interface FeeCalculator {
	
	/**
	 * 收费
	 * @throws PeException
	 */
	public void calculate(Context result) throws PeException;
}
