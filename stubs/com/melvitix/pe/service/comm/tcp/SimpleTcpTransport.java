/* Stand-in for the web platform's TCP transport: one connection a message; the request ends with the half-close and the reply with the peer's close. */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SimpleTcpTransport implements Transport {
	private String host;
	private int port;
	/** Milliseconds for connecting and for each read; 0 waits without limit. */
	private int timeout;
	private boolean uibs;
	protected String encoding = "UTF-8";

	public Object submit(Object data) throws CommunicationException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			byte[] request = data instanceof byte[] ? (byte[]) data : data.toString().getBytes(encoding);
			OutputStream out = socket.getOutputStream();
			write(out, request);
			out.flush();
			socket.shutdownOutput();
			return new String(read(socket.getInputStream()), encoding);
		} catch (IOException e) {
			throw new CommunicationException("peservice.can_not_reach_host", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already failed or done
			}
		}
	}

	protected void write(OutputStream out, byte[] request) throws IOException {
		out.write(request);
	}

	protected byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) >= 0) {
			reply.write(buffer, 0, len);
			if (isComplete(reply)) {
				break;
			}
		}
		return reply.toByteArray();
	}

	/** Whether the reply read so far is whole; here only the peer's close ends it. */
	protected boolean isComplete(ByteArrayOutputStream reply) throws IOException {
		return false;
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

	/** Marks a transport created by the bank's own components. */
	public void setUibs(boolean uibs) {
		this.uibs = uibs;
	}

	public void setEncoding(String encoding) {
		if (encoding != null) {
			this.encoding = encoding;
		}
	}
}
