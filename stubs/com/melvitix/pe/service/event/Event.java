/* Stand-in for the web platform's event. */
package com.melvitix.pe.service.event;

public interface Event {
	Object getSource();

	String getType();

	int getTarget();

	Object getData();
}
