/* Stand-in for the web platform's communication failure. */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.core.PeException;

public class CommunicationException extends PeException {
	public CommunicationException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}
}
