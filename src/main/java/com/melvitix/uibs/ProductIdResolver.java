package com.melvitix.uibs;

import com.melvitix.pe.core.Context;

/**
 * Returns the product id for this context, given the one mapped from the transaction code.
 */
public interface ProductIdResolver {
    public String resolveProductId(Context context, String defaultProductId);

}
