/* Stand-in for the web platform's expression formatter: the text is an OGNL expression over the context's data. */
package com.melvitix.pe.transform;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.validation.rule.Expr;
import com.melvitix.pe.validation.rule.OgnlExpr;

import java.util.Map;

public class ExprFormatter implements Formatter {
	private final Expr expr = new OgnlExpr();
	private String expression;

	public Object format(Object data, Map variables) throws TransformException {
		Context context = (Context) data;
		try {
			return String.valueOf(expr.getValue(expression, context.getDataMap(), context));
		} catch (RuntimeException e) {
			throw new TransformException("peservice.format_error", e);
		}
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
