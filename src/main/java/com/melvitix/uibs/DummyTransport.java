/*
 * Transport that sends nothing and answers every submission with null, the result EventTransport
 * accepts as success.
 */
package com.melvitix.uibs;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

/**
 * 空实现.
 */
public class DummyTransport implements Transport {

	/**
	 * {@inheritDoc}
	 */
	public Object submit(Object data) throws CommunicationException {
		return null;
	}

}
