/*
 * Keeps the parent's per-bank host, port and timeout resolution but builds an XML TCP transport,
 * which is also given a configured end tag name.
 */
package com.melvitix.uibs.rule;

import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.tcp.SimpleXMLTcpTransport;

public class RuleBasedXMLTcpTransport extends RuleBasedTcpTransport {
    private String endTagName;

    /**
     * Mirrors the parent factory and also passes endTagName, which is unset unless setEndTagName
     * was called.
     */
    protected Transport createTransport(String ip, int port, int timeout) {
        SimpleXMLTcpTransport transport = new SimpleXMLTcpTransport();
        transport.setHost(ip);
        transport.setPort(port);
        transport.setTimeout(timeout);
        transport.setEndTagName(endTagName);
        transport.setUibs(true);
        return transport;
    }

    public void setEndTagName(String endTagName) {
        this.endTagName = endTagName;
    }
}
