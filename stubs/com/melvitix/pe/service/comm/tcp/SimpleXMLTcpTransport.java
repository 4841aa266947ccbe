/* Stand-in for the web platform's XML TCP transport: the reply ends with the closing tag endTagName. */
package com.melvitix.pe.service.comm.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SimpleXMLTcpTransport extends SimpleTcpTransport {
	private String endTagName;

	protected boolean isComplete(ByteArrayOutputStream reply) throws IOException {
		return reply.toString(encoding).indexOf("</" + endTagName + ">") >= 0;
	}

	public void setEndTagName(String endTagName) {
		this.endTagName = endTagName;
	}
}
