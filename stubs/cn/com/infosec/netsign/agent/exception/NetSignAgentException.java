/* Stand-in for the NetSign signing-server client's failure. */
package cn.com.infosec.netsign.agent.exception;

public class NetSignAgentException extends Exception {
	public NetSignAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
