/* Stand-in for the NetSign signing-server client. The server is a device and is not rebuilt: this verifies with the JDK, reports a signature that does not verify as error -100104, and any other failure (such as a malformed signature) as NetSignAgentException. */
package cn.com.infosec.netsign.agent;

import cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import cn.com.infosec.netsign.agent.exception.ServerProcessException;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class NetSignAgent {
	public static final int VERIFY_FAILED = -100104;

	public static void initialize() throws NetSignAgentException {
	}

	/** algorithm null means SHA1withRSA. */
	public static void rawVerify(byte[] data, byte[] signature, String algorithm, X509Certificate cert)
			throws NetSignAgentException {
		rawVerify(data, signature, algorithm, cert.getPublicKey());
	}

	public static void rawVerify(byte[] data, byte[] signature, String algorithm, PublicKey key)
			throws NetSignAgentException {
		boolean valid;
		try {
			Signature verifier = Signature.getInstance(algorithm == null ? "SHA1withRSA" : algorithm);
			verifier.initVerify(key);
			verifier.update(data);
			valid = verifier.verify(signature);
		} catch (GeneralSecurityException e) {
			throw new NetSignAgentException("netsign_server_error", e);
		}
		if (!valid) {
			throw new ServerProcessException(VERIFY_FAILED, "signature does not verify");
		}
	}
}
