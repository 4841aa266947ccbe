/* Stand-in for the web platform's validation failure. */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeException;

public class ValidationException extends PeException {
	public ValidationException(String messageKey) {
		super(messageKey);
	}

	public ValidationException(String messageKey, Object[] args) {
		super(messageKey, args);
	}
}
