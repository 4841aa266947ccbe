/* Stand-in for the OTP host, a server that can't be had: on a localhost port it issues an index for each apply and checks the password seeded for an OTP number (or, for pay codes, the user). One XML message a connection, ended by the client's half-close. */
package com.melvitix.otphost;

import com.melvitix.pe.transform.XmlTransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OtpHostServer implements Runnable {
	private final Log log = LogFactory.getLog(getClass());
	private final XmlTransformer transformer = new XmlTransformer();
	private final AtomicInteger index = new AtomicInteger(1);
	private int port;
	private String applyTrsCode;
	private Map passwords;
	private ServerSocket serverSocket;

	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "otp-host");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					socket.getOutputStream().write(answer(readAll(socket.getInputStream())).getBytes("UTF-8"));
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				if (!serverSocket.isClosed()) {
					log.error("otp host", e);
				}
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	private String answer(String message) throws Exception {
		Map request = (Map) transformer.parse(message, null);
		Object key = request.get("OTPNo") != null ? request.get("OTPNo") : request.get("_UserId");
		String password = (String) passwords.get(key);
		Map reply = new HashMap();
		if (password == null) {
			reply.put("_RejCode", "uibs.otp_card_failed");
		} else if (applyTrsCode.equals(request.get("_HostTransactionCode"))) {
			reply.put("_RejCode", "000000");
			reply.put("OTPIndex", String.valueOf(index.getAndIncrement()));
			if (request.get("OTPMessage") != null) {
				log.info("SMS to " + key + ": " + request.get("OTPMessage"));
			}
		} else {
			reply.put("_RejCode", password.equals(request.get("OTPPassword")) ? "000000" : "uibs.otp_invalid_password");
		}
		return (String) transformer.format(reply, null);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setApplyTrsCode(String applyTrsCode) {
		this.applyTrsCode = applyTrsCode;
	}

	/** OTP number (or user id, for pay codes) to its password; a matrix card's digits comma-separated. */
	public void setPasswords(Map passwords) {
		this.passwords = passwords;
	}
}
