/* Stand-in for the NetSign signing server's refusal, with its error code. */
package cn.com.infosec.netsign.agent.exception;

public class ServerProcessException extends NetSignAgentException {
	private final int errorCode;

	public ServerProcessException(int errorCode, String message) {
		super(message, null);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
