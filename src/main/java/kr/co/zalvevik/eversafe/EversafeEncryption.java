/*
 * Encrypts or decrypts bytes with AES-CBC and PKCS5 padding. The key string is Base64 and carries
 * the key, IV and parameters as TLV entries. Both public methods go through doFinal, which returns
 * null instead of throwing when the key is malformed or the cipher fails.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.commons.codec.binary.Base64;
import zalvevik.external.org.apache.log4j.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 키 문자열 : Base64 로 인코딩한 TLV(tag, length, value) 항목들.
 * 1 version(1), 2 algorithm(2 = AES), 3 key(32 bytes), 4 IV(16 bytes), 5 mode(1 = CBC, PKCS5 padding)
 */
public class EversafeEncryption {
	static final String TAG = EversafeEncryption.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(EversafeEncryption.class);

	static final int TAG_VERSION = 1, TAG_ALGORITHM = 2, TAG_KEY = 3, TAG_IV = 4, TAG_MODE = 5;
	static final int ALGORITHM_AES = 2, MODE_CBC = 1;

	public static byte[] encrypt(byte[] plain, String key) {
		return doFinal(Cipher.ENCRYPT_MODE, plain, key);
	}

	public static byte[] decrypt(byte[] cipher, String key) {
		return doFinal(Cipher.DECRYPT_MODE, cipher, key);
	}

	private static byte[] doFinal(int mode, byte[] data, String key) {
		try {
			// Indexed by tag number. Slot 0 stays unused, and entries with tag 6 or higher are
			// skipped.
			byte[][] fields = new byte[6][];
			byte[] tlv = Base64.decodeBase64(key);
			// Each entry is a tag byte, a length byte (0 to 255) and that many value bytes; bytes
			// 03 20 followed by 32 bytes fill fields[3]. A repeated tag keeps its last value. An
			// entry whose length runs past the end is skipped and ends the loop.
			for (int i = 0; i + 2 <= tlv.length; ) {
				int tag = tlv[i] & 0xff, length = tlv[i + 1] & 0xff;
				if (tag < fields.length && i + 2 + length <= tlv.length) {
					fields[tag] = new byte[length];
					System.arraycopy(tlv, i + 2, fields[tag], 0, length);
				}
				i += 2 + length;
			}
			// A field of length 0 makes the [0] read throw, and the catch turns that into null as
			// well.
			if (fields[TAG_VERSION] == null || fields[TAG_VERSION][0] != 1
					|| fields[TAG_ALGORITHM] == null || fields[TAG_ALGORITHM][0] != ALGORITHM_AES
					|| fields[TAG_MODE] == null || fields[TAG_MODE][0] != MODE_CBC
					|| fields[TAG_KEY] == null || fields[TAG_KEY].length != 32
					|| fields[TAG_IV] == null || fields[TAG_IV].length != 16) {
				logger.warn(TAG + "invalid key");
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(fields[TAG_KEY], "AES"), new IvParameterSpec(fields[TAG_IV]));
			// On decrypt, a wrong key or bad padding throws, which is logged and returned as null.
			return cipher.doFinal(data);
		} catch (Exception e) {
			logger.warn(TAG + "exception: " + e.getMessage());
			return null;
		}
	}
}
