/* Stand-in for the web platform's transport contract: sends a message and returns the reply. */
package com.melvitix.pe.service.comm;

public interface Transport {
	Object submit(Object data) throws CommunicationException;
}
