/* Stand-in for the web platform's utilities: comma lists, certificate fields, digests and stream reading. */
package com.melvitix.pe.common.util;

import com.melvitix.pe.core.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.ServletRequest;

public class CsiiUtils {
	/** The request attribute, and the context data name, that carry the client's certificates. */
	public static final String PEER_CERTIFICATES = "javax.net.ssl.peer_certificates";

	/** "P, E" gives {P, E}. */
	public static Set string2Set(String list) {
		Set set = new HashSet();
		String[] items = list.split(",");
		for (int i = 0; i < items.length; i++) {
			set.add(items[i].trim());
		}
		return set;
	}

	public static String getCN(X509Certificate cert) {
		try {
			LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
			for (int i = 0; i < name.size(); i++) {
				Rdn rdn = (Rdn) name.getRdns().get(i);
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
			return null;
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The serial number in hex. */
	public static String getSN(Object cert) {
		return ((X509Certificate) cert).getSerialNumber().toString(16);
	}

	public static String getIssuerDN(Object cert) {
		return ((X509Certificate) cert).getIssuerX500Principal().getName();
	}

	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getSNFromRequest(ServletRequest request) {
		Object cert = first(request.getAttribute(PEER_CERTIFICATES));
		return cert == null ? null : getSN(cert);
	}

	/** The certificate the request presented, kept in the context under name (by default PEER_CERTIFICATES). */
	public static Object getClientCertificate(Context context, String name) {
		return first(context.getData(name == null ? PEER_CERTIFICATES : name));
	}

	private static Object first(Object certs) {
		if (certs instanceof Object[]) {
			Object[] array = (Object[]) certs;
			return array.length == 0 ? null : array[0];
		}
		return certs;
	}

	/** Reads at most maxSize bytes; null for a missing stream or a read error. */
	public static String readStringFromStream(InputStream in, int maxSize, String encoding) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while (out.size() < maxSize && (len = in.read(buffer, 0, Math.min(buffer.length, maxSize - out.size()))) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toString(encoding);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
