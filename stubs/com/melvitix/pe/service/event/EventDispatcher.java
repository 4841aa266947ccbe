/* Stand-in for the web platform's event dispatcher: hands each event to its transport. */
package com.melvitix.pe.service.event;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.comm.Transport;

public class EventDispatcher {
	private Transport transport;

	public void dispatch(Event event) throws PeException {
		transport.submit(event);
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}
}
