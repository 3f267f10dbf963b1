/*
 * Checks TimeOtpHelper against Otp.at, which generates the code for the step holding a given time:
 * verify with an explicit time, and verifyWithMargin against the current clock.
 */
package kr.co.zalvevik.eversafe.commons;

import org.junit.Test;

import static org.junit.Assert.*;

public class TimeOtpHelperTest {

    /**
     * Changes only the first digit, keeping the length: "912345" becomes "012345" and "412345"
     * becomes "512345".
     */
    static String wrong(String otp) {
        return (otp.charAt(0) == '9' ? "0" : String.valueOf(otp.charAt(0) - '0' + 1)) + otp.substring(1);
    }

    @Test
    public void verifyChecksTheDigitsOfTheGivenTimeNearNow() {
        long now = System.currentTimeMillis();
        assertTrue(TimeOtpHelper.verify(Otp.at(now), now));
        assertEquals(6, Otp.at(now).length());
        assertFalse(TimeOtpHelper.verify(wrong(Otp.at(now)), now));
        // Five minutes back, even a correct code for that time is expected to be refused.
        long old = now - 5 * 60 * 1000L;
        assertFalse(TimeOtpHelper.verify(Otp.at(old), old));
    }

    /** a time at least 2 s before its step ends, so that verifyWithMargin's own clock reads the same step */
    static long nowInsideStep() throws InterruptedException {
        // Milliseconds left in the current step; with under 2000 left, the sleep moves the test
        // into the next step.
        long left = TimeOtpHelper.STEP_MILLIS - System.currentTimeMillis() % TimeOtpHelper.STEP_MILLIS;
        if (left < 2000) Thread.sleep(left);
        return System.currentTimeMillis();
    }

    @Test
    public void verifyWithMarginAcceptsTheNeighbouringSteps() throws Exception {
        long now = nowInsideStep();
        assertTrue(TimeOtpHelper.verifyWithMargin(Otp.at(now)));
        // One 30 s step back must pass and three back must fail.
        assertTrue(TimeOtpHelper.verifyWithMargin(Otp.at(now - 30 * 1000L)));
        assertFalse(TimeOtpHelper.verifyWithMargin(Otp.at(now - 3 * 30 * 1000L)));
        assertFalse(TimeOtpHelper.verifyWithMargin(wrong(Otp.at(now))));
    }
}
