/* Stand-in for the web platform's signature check of a request. */
package com.melvitix.pe.common.security.command;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

public interface DigitalSignatureValidator {
	/** Throws a ValidationException when the request's signature does not verify. */
	void verify(Context context) throws PeException;
}
