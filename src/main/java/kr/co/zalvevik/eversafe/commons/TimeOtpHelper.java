package kr.co.zalvevik.eversafe.commons;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;

/**
 * 시간 기반 OTP (RFC 6238 : HMAC-SHA1, 30 초 단위, 6 자리). secret 은 app 과 공유하는 값이다.
 */
public class TimeOtpHelper {
	static final byte[] SECRET = "zalvevik-lite-otp-secret".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	static final long STEP_MILLIS = 30 * 1000L;
	static final int DIGITS = 6;
	/** 허용하는 앞뒤 단위 수 */
	static final int MARGIN_STEPS = 1;

	/** otpTime (epoch ms) 의 OTP 와 같고, otpTime 이 지금과 MARGIN_STEPS 단위 안일 때 */
	public static boolean verify(String otp, Long otpTime) {
		if (otp == null || otpTime == null) return false;
		long now = System.currentTimeMillis();
		if (Math.abs(now - otpTime) > MARGIN_STEPS * STEP_MILLIS) return false;
		return otp.equals(generate(otpTime / STEP_MILLIS));
	}

	/** 지금 단위와 그 앞뒤 MARGIN_STEPS 단위 중 하나의 OTP 와 같을 때 */
	public static boolean verifyWithMargin(String otp) {
		if (otp == null) return false;
		long step = System.currentTimeMillis() / STEP_MILLIS;
		for (long i = step - MARGIN_STEPS; i <= step + MARGIN_STEPS; i++) {
			if (otp.equals(generate(i))) return true;
		}
		return false;
	}

	static String generate(long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0x0f;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%0" + DIGITS + "d", binary % 1000000);
		} catch (Exception e) {
			return null;
		}
	}
}
