/* Stand-in for the web platform's transforming transport: formats the input map into a message, keeps that map for getInputData() while the inner transport runs, and parses the reply back into a map. */
package com.melvitix.pe.service.comm.transport;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;

import java.util.Map;

public class TransformTransport implements Transport {
	private static final ThreadLocal INPUT = new ThreadLocal();

	private Transformer transformer;
	private Transport transport;

	public static Map getInputData() {
		return (Map) INPUT.get();
	}

	public Object submit(Object data) throws CommunicationException {
		Map input = (Map) data;
		Object outer = INPUT.get();
		INPUT.set(input);
		try {
			Object reply = transport.submit(transformer.format(input, input));
			return reply == null ? null : transformer.parse(reply, input);
		} catch (TransformException e) {
			throw new CommunicationException("peservice.transform_error", e);
		} finally {
			INPUT.set(outer);
		}
	}

	public void setTransformer(Transformer transformer) {
		this.transformer = transformer;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}
}
