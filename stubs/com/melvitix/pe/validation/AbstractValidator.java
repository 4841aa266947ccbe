/* Stand-in for the web platform's field validator: returns the value to keep or throws. */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;

import java.util.Map;

public abstract class AbstractValidator {
	public abstract Object validate(String name, Object value, Map attributes, String message, Context context)
			throws ValidationException;

	protected ValidationException error(String message, Object[] args) {
		return new ValidationException(message, args);
	}
}
