package com.melvitix.uibs;

import com.melvitix.pe.core.Context;

/**
 * Returns the product id for a given limit type in this context.
 */
public interface ProductIdResolver {
    public String resolveProductId(Context context, String limitType);

}
