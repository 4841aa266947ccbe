/* Stand-in for the web platform's field validator that can end the field's checks: true skips the later ones. */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.Context;

import java.util.Map;

public abstract class AbstractBreakableValidator {
	public abstract boolean validate(String name, Object value, Map attributes, String message, Context context)
			throws ValidationException;

	protected ValidationException error(String message, Object[] args) {
		return new ValidationException(message, args);
	}
}
