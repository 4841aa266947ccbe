/* Stand-in for the web platform's expression evaluator. */
package com.melvitix.pe.validation.rule;

import com.melvitix.pe.core.Context;

public interface Expr {
	Object getValue(String expression, Object root, Context context);
}
