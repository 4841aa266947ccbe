/*
 * Resolves a product ID by ignoring the context and returning the supplied default unchanged.
 */
package com.melvitix.uibs;

import com.melvitix.pe.core.Context;

/**
 * 默认的产品id解析器.
 */
public class DefaultProductIdResolver implements ProductIdResolver{

	/**
	 * {@inheritDoc}
	 */
	public String resolveProductId(Context context, String defaultProductId) {
		return defaultProductId;
	}

}
