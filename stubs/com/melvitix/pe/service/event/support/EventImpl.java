/* Stand-in for the web platform's event implementation. */
package com.melvitix.pe.service.event.support;

import com.melvitix.pe.service.event.Event;

public class EventImpl implements Event {
	private final Object source;
	private final String type;
	private final int target;
	private final Object data;

	public EventImpl(Object source, String type, int target, Object data) {
		this.source = source;
		this.type = type;
		this.target = target;
		this.data = data;
	}

	public Object getSource() {
		return source;
	}

	public String getType() {
		return type;
	}

	public int getTarget() {
		return target;
	}

	public Object getData() {
		return data;
	}
}
