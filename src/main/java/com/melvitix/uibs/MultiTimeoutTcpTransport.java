/*
 * Sends data over TCP to a host, port and timeout chosen per host transaction code. submit reads
 * _HostTransactionCode from TransformTransport's input data and looks it up in three optional
 * maps, falling back to the configured defaults. It then builds a fresh transport through
 * createTransport and submits to it. Subclasses override createTransport to change the transport
 * kind.
 */
package com.melvitix.uibs;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.tcp.SimpleTcpTransport;
import com.melvitix.pe.service.comm.transport.TransformTransport;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiTimeoutTcpTransport implements Transport {

	private String host;

	private int port;

	/**
	 * Default timeout of 0, used when timeoutMapping is absent or has no entry for the code.
	 */
	private int timeout = 0;

	/**
	 * Mapping values are Strings keyed by host transaction code. Port and timeout values are
	 * parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException. For
	 * example, a portMapping entry 8001 to 9100 sends code 8001 to port 9100, while other codes
	 * use port.
	 */
	private Map hostMapping;

	private Map portMapping;

	private Map timeoutMapping;

	protected Log log = LogFactory.getLog(getClass());

	protected Transport createTransport(String ip, int port, int timeout) {
		SimpleTcpTransport transport = new SimpleTcpTransport();
		transport.setHost(ip);
		transport.setPort(port);
		transport.setTimeout(timeout);
		transport.setUibs(true);
		return transport;
	}

	public Object submit(Object data) throws CommunicationException {
		Map inputData = TransformTransport.getInputData();
		String hostTrsCode = (String) inputData.get("_HostTransactionCode");
		String host = this.host;
		if (hostMapping != null) {
			String hostStr = (String) hostMapping.get(hostTrsCode);
			if (hostStr != null)
				host = hostStr;
		}
		int port = this.port;
		if (portMapping != null) {
			String portStr = (String) portMapping.get(hostTrsCode);
			if (portStr != null)
				port = Integer.parseInt(portStr);
		}
		int timeout = this.timeout;
		if (timeoutMapping != null) {
			String timeoutStr = (String) timeoutMapping.get(hostTrsCode);
			if (timeoutStr != null)
				timeout = Integer.parseInt(timeoutStr);
		}
		if (log.isDebugEnabled())
			log.debug(" TrsCode:" + hostTrsCode + " host:" + host + " port:"
					+ port + " timeout:" + timeout);
		Transport transport = createTransport(host, port, timeout);
		return transport.submit(data);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTimeoutMapping(Map timeoutMapping) {
		this.timeoutMapping = timeoutMapping;
	}

	public void setHostMapping(Map hostMapping) {
		this.hostMapping = hostMapping;
	}

	public void setPortMapping(Map portMapping) {
		this.portMapping = portMapping;
	}
}
