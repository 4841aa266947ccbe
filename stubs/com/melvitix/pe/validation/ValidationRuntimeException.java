/* Stand-in for the web platform's unchecked validation failure. */
package com.melvitix.pe.validation;

import com.melvitix.pe.core.PeRuntimeException;

public class ValidationRuntimeException extends PeRuntimeException {
	public ValidationRuntimeException(String messageKey) {
		super(messageKey);
	}

	public ValidationRuntimeException(String messageKey, Object[] args) {
		super(messageKey, args);
	}

	public ValidationRuntimeException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}
}
