/* Stand-in for the web platform's message transformation failure. */
package com.melvitix.pe.transform;

import com.melvitix.pe.core.PeException;

public class TransformException extends PeException {
	public TransformException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}
}
