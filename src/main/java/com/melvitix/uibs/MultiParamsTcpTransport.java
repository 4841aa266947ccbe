/*
 * Keeps the per-transaction host, port and timeout routing of MultiTimeoutTcpTransport but builds
 * a TcpTransport instead. That transport is configured with framing settings (head length,
 * length-field offset, type, encoding and whether the head is included), which are set once
 * through setters and copied into every transport.
 */
package com.melvitix.uibs;

import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.tcp.TcpTransport;

public class MultiParamsTcpTransport extends MultiTimeoutTcpTransport {

	private int headLength;

	private int offsetOfLengthField;

	private String type;

	private String encoding;

	private boolean headIncluded;

	/**
	 * Called by the inherited submit with the host, port and timeout resolved for the current
	 * transaction code. A new transport is built per submission, so setter changes apply to later
	 * calls.
	 */
	protected Transport createTransport(String ip, int port, int timeout) {

		TcpTransport transport = new TcpTransport();
		transport.setHost(ip);
		transport.setPort(port);
		transport.setTimeout(timeout);
		transport.setUibs(true);
		transport.setHeadLength(headLength);
		transport.setOffsetOfLengthField(offsetOfLengthField);
		transport.setType(type);
		transport.setEncoding(encoding);
		transport.setHeadIncluded(headIncluded);
		return transport;
	}

	public void setHeadLength(int headLength) {
		this.headLength = headLength;
	}

	public void setOffsetOfLengthField(int offsetOfLengthField) {
		this.offsetOfLengthField = offsetOfLengthField;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHeadIncluded(boolean headIncluded) {
		this.headIncluded = headIncluded;
	}



}
