/* Stand-in for the web platform's unchecked exception: a message key with its arguments. */
package com.melvitix.pe.core;

import java.util.Arrays;

public class PeRuntimeException extends RuntimeException {
	private final String messageKey;
	private final Object[] args;

	public PeRuntimeException(String messageKey) {
		this(messageKey, (Object[]) null);
	}

	public PeRuntimeException(String messageKey, Object[] args) {
		super(args == null ? messageKey : messageKey + Arrays.asList(args));
		this.messageKey = messageKey;
		this.args = args;
	}

	public PeRuntimeException(String messageKey, Throwable cause) {
		super(messageKey, cause);
		this.messageKey = messageKey;
		this.args = null;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getArgs() {
		return args;
	}
}
