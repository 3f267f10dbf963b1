package kr.co.zalvevik.eversafe.commons;

import org.junit.Test;

import static org.junit.Assert.*;

public class TimeOtpHelperTest {

    static String wrong(String otp) {
        return (otp.charAt(0) == '9' ? "0" : String.valueOf(otp.charAt(0) - '0' + 1)) + otp.substring(1);
    }

    @Test
    public void verifyChecksTheDigitsOfTheGivenTimeNearNow() {
        long now = System.currentTimeMillis();
        assertTrue(TimeOtpHelper.verify(Otp.at(now), now));
        assertEquals(6, Otp.at(now).length());
        assertFalse(TimeOtpHelper.verify(wrong(Otp.at(now)), now));
        long old = now - 5 * 60 * 1000L;
        assertFalse(TimeOtpHelper.verify(Otp.at(old), old));
    }

    @Test
    public void verifyWithMarginAcceptsTheNeighbouringSteps() {
        long now = System.currentTimeMillis();
        assertTrue(TimeOtpHelper.verifyWithMargin(Otp.at(now)));
        assertTrue(TimeOtpHelper.verifyWithMargin(Otp.at(now - 30 * 1000L)));
        assertFalse(TimeOtpHelper.verifyWithMargin(Otp.at(now - 3 * 30 * 1000L)));
        assertFalse(TimeOtpHelper.verifyWithMargin(wrong(Otp.at(now))));
    }
}
