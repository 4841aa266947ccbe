/*
 * Turns an Event into a message and sends it through a wrapped transport. submit copies the
 * event's source, type, target and data into a map, formats that map with the transformer named by
 * format, and passes the output to the injected transport. All three setters must be called before
 * submit.
 */
package com.melvitix.uibs;

import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.TransformerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 事件触发报文发送器.
 */
public class EventTransport implements Transport {

	/**
	 * 外部通讯接口.
	 */
	private Transport transport;
	
	/**
	 * 报文生成器工厂.
	 */
	private TransformerFactory transformerFactory;
	
	/**
	 * 报文生成器名称.
	 */
	private String format;
	
	/** 日志. */
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * {@inheritDoc}
	 */
	public Object submit(Object data) throws CommunicationException {
		// data must be an Event; anything else fails with ClassCastException, and a null source
		// fails on toString.
		Event event = (Event)data;
		Map map = new HashMap();
		map.put("EventSource", event.getSource().toString());
		map.put("EventType", event.getType());
		map.put("EventTarget", event.getTarget());
		map.put("EventData", event.getData());

		if (log.isDebugEnabled()) {
			log.debug(map);
		}
		
		Transformer trans = transformerFactory.getTransformer(format);
        try {
    		// The same map is passed as both arguments of format.
    		Object outObject = trans.format(map, map);
    		Object result = transport.submit(outObject);
    		// The wrapped transport must return null to signal success; any other value is treated
    		// as an unreachable host and is carried in the exception.
    		if (result != null) {
    			throw new PeRuntimeException("peservice.can_not_reach_host", new Object[]{result});
    		}
    		return null;
        } catch (PeException e) {
            // A PeException from formatting or sending is rethrown unchecked as a fatal system
            // error.
            throw new PeRuntimeException("pe.fatal_system_error", e); 
        }
	}

	/**
	 * 注入外部通讯接口.
	 * @param transport
	 */
	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	/**
	 * 注入报文生成工厂.
	 * @param transformerFactory
	 */
	public void setTransformerFactory(TransformerFactory transformerFactory) {
		this.transformerFactory = transformerFactory;
	}

	/**
	 * 注入报文生成器名称.
	 * @param format
	 */
	public void setFormat(String format) {
		this.format = format;
	}
	
	
}
