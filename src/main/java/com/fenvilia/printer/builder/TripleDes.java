package com.fenvilia.printer.builder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * DESede (3DES) decryption of the card tracks that the printer's reader sends encrypted
 * (DataEncryptionAlgorithm 2).
 */
public final class TripleDes {
	public static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	/** The 24-byte key configured in the printer's card reader. */
	public static final byte[] KEY = "MSR-TRACK-DATA-3DES-KEY!".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

	private TripleDes() {
	}

	@SneakyThrows
	public static byte[] decrypt(byte[] data) {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
		return cipher.doFinal(data);
	}
}
