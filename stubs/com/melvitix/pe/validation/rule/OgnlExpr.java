/* Stand-in for the web platform's OGNL evaluator, handing on to OGNL; the context is the variable #context. */
package com.melvitix.pe.validation.rule;

import com.melvitix.pe.core.Context;

import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

public class OgnlExpr implements Expr {
	public Object getValue(String expression, Object root, Context context) {
		try {
			Map variables = Ognl.createDefaultContext(root);
			variables.put("context", context);
			return Ognl.getValue(expression, variables, root);
		} catch (OgnlException e) {
			throw new IllegalArgumentException(expression, e);
		}
	}
}
