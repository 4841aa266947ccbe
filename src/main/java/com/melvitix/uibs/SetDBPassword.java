/*
 * Command-line tool run with a file name and a password. main builds an RSA public key from the
 * modulus and exponent strings it holds and encrypts the password. It then hex-encodes the result
 * and hands it to setPassword. setPassword reads the whole file as UTF-8 into memory, swaps the
 * matching lines and writes the file back.
 */
package com.melvitix.uibs;

import com.melvitix.pe.common.util.Hex2Byte;
import com.melvitix.pe.security.EnDecryptFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.interfaces.RSAPublicKey;

/**
 * 用RSA公钥加密数据库密码, 并以hex形式写入配置文件的ibsdbDataSource.password项.
 */
public class SetDBPassword {

	public static void main(String[] args) throws Exception {
		// Fewer than two arguments prints usage and returns without touching the file; extra
		// arguments are ignored.
		if (args.length < 2) {
			System.err
					.println("com.melvitix.uibs.SetDBPassword filename password");
			return;
		}
		String fileName = args[0];
		String m="a6f2ffddccec32638547ad0889669c165c64deebd900be0e7d015655be0ca7e341efd2fe5b76303c51852ffb028667b07137506ab07d8000629e0d5408e6bf164a6c5acc06af941ce762648ce56db6e93958cbb70a8801aeef34025d0f807b062aafff1347fd30502b3cc538f7d3bdb771494cbfbe37aa03607e71b5f5184c3b";
		String e = "10001";
		RSAPublicKey pubKey = EnDecryptFactory.getRSAPublicKey(m, e);
		// Encrypts the password's default-charset bytes with PKCS1 padding; the hex string is what
		// is written after the equals sign.
		byte[] cipherBytes = EnDecryptFactory.getInstance().enCrypt("RSA",args[1].getBytes(), pubKey,"NONE/PKCS1PADDING",null);
		String cipherText = Hex2Byte.byte2Hex(cipherBytes);
		SetDBPassword setPassword = new SetDBPassword();
		setPassword.setPassword(fileName, cipherText);
		System.err.println("OK!");
	}

	public void setPassword(String fileName, String cipherText)
			throws IOException {
		// Each line is rewritten with a \n ending, so CRLF files end up with LF endings and a
		// missing final newline is added. Any line starting with the prefix is replaced, including
		// a longer key such as ibsdbDataSource.passwordX.
		StringBuilder sb = new StringBuilder();
		InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(fileName),"UTF-8");
		BufferedReader br = new BufferedReader(inputStreamReader);
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("ibsdbDataSource.password")) {
					line = "ibsdbDataSource.password=" + cipherText;
				}
				sb.append(line).append("\n");// 用\n作行结束
			}
		} finally {
			br.close();
		}
		// The file is read fully and closed before it is reopened for writing, because
		// FileOutputStream truncates it on open.
		FileOutputStream fout = new FileOutputStream(fileName);
		try {
			fout.write(sb.toString().getBytes("UTF-8"));
		} finally {
			fout.close();
		}
	}
}
