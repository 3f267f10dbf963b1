package kr.co.zalvevik.eversafe.commons;

/** the app's side of TimeOtpHelper: the OTP of a time */
public class Otp {
    public static String at(long millis) {
        return TimeOtpHelper.generate(millis / TimeOtpHelper.STEP_MILLIS);
    }
}
