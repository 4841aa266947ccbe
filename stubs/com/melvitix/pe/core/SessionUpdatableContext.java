/* Stand-in for the web platform's context that can write to the HTTP session. */
package com.melvitix.pe.core;

public interface SessionUpdatableContext extends Context {
	void setSessionAttribute(String name, Object value);
}
