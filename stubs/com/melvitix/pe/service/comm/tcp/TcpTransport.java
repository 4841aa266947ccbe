/* Stand-in for the web platform's framed TCP transport: each message has a head of headLength bytes whose length field runs from offsetOfLengthField to the head's end, as ASCII digits or, with type "binary", a big-endian number; headIncluded counts the head in the length. */
package com.melvitix.pe.service.comm.tcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TcpTransport extends SimpleTcpTransport {
	private int headLength;
	private int offsetOfLengthField;
	private String type;
	private boolean headIncluded;

	protected void write(OutputStream out, byte[] request) throws IOException {
		byte[] head = new byte[headLength];
		long length = request.length + (headIncluded ? headLength : 0);
		int fieldLength = headLength - offsetOfLengthField;
		for (int i = headLength - 1; i >= offsetOfLengthField; i--) {
			if (isBinary()) {
				head[i] = (byte) (length & 0xff);
				length >>= 8;
			} else {
				head[i] = (byte) ('0' + length % 10);
				length /= 10;
			}
		}
		if (length != 0) {
			throw new IOException("message too long for a length field of " + fieldLength + " bytes");
		}
		out.write(head);
		out.write(request);
	}

	protected byte[] read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[headLength];
		data.readFully(head);
		long length = 0;
		for (int i = offsetOfLengthField; i < headLength; i++) {
			length = isBinary() ? length << 8 | (head[i] & 0xff) : length * 10 + (head[i] - '0');
		}
		byte[] body = new byte[(int) (length - (headIncluded ? headLength : 0))];
		data.readFully(body);
		return body;
	}

	private boolean isBinary() {
		return "binary".equalsIgnoreCase(type);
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

	public void setHeadIncluded(boolean headIncluded) {
		this.headIncluded = headIncluded;
	}
}
