/*
 * Checks two remote-config readers that are both singletons. PayLimitConfig parses a JSON limit,
 * saves it to preferences, sets GlobalCache's flags and rate-limits pay attempts. SmsRetryConfig
 * fills GlobalCache's SMS retry fields. setUp hands GlobalCache a context for preferences and
 * resets the attempt window before each test.
 */
package com.transsion.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.manager.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimitConfigTest {

    @Before
    public void setUp() {
        GlobalCache.getInstance().context = RuntimeEnvironment.getApplication();
        // Clears the start of the attempt window left by an earlier test.
        PayLimitConfig.getInstance().firstPayTime = 0;
    }

    @Test
    public void aRemoteLimitIsAppliedSavedAndCountsAttempts() {
        PayLimitConfig limit = PayLimitConfig.getInstance();
        limit.updateConfig("{\"limitDuring\":600,\"limitTime\":2,\"limitInterval\":0,"
                + "\"showPayFailToast\":0,\"showPayResultDialog\":0,\"initPaynicornH5\":1}");
        assertEquals(600, limit.limitDuring);
        assertEquals(2, limit.limitTime);
        assertFalse(GlobalCache.getInstance().payFailToastEnabled);
        assertFalse(GlobalCache.getInstance().payResultDialogEnabled);
        // Each 0/1 flag maps to a boolean in GlobalCache: 0 is off and 1 is on.
        assertTrue(GlobalCache.getInstance().paynicornH5Enabled);

        // The accepted duration is also saved as a long under the key limitDuring.
        assertEquals(600L, (long) PreferenceUtils.getValue(RuntimeEnvironment.getApplication(), "limitDuring", 0L));

        // A second attempt in the same second is refused, the limitTime-th later one is allowed,
        // one more in the window is refused, and a new window allows again.
        assertTrue(limit.allowPayAttempt());
        // Times here are in seconds. Moving lastPayTime back one second, to now - 1, leaves the
        // same second without leaving the 600-second window.
        long now = limit.lastPayTime;
        assertFalse(limit.allowPayAttempt());
        limit.lastPayTime = now - 1;
        assertTrue(limit.allowPayAttempt());
        limit.lastPayTime = now - 1;
        assertFalse(limit.allowPayAttempt());
        // 601 seconds back is past the 600-second window, so the count restarts and the attempt is
        // allowed.
        limit.firstPayTime = now - 601;
        assertTrue(limit.allowPayAttempt());

        // An out-of-range limit is refused while the flags still apply.
        limit.updateConfig("{\"limitDuring\":0,\"limitTime\":9,\"limitInterval\":0,\"showPayFailToast\":1}");
        assertEquals(600, limit.limitDuring);
        assertTrue(GlobalCache.getInstance().payFailToastEnabled);
    }

    @Test
    public void noRemoteLimitReadsTheSavedOne() {
        // Values are saved as longs; updateConfig(null) reads them back into the int fields.
        PreferenceUtils.putValue(RuntimeEnvironment.getApplication(), "limitDuring", 42L);
        PreferenceUtils.putValue(RuntimeEnvironment.getApplication(), "limitTime", 1L);
        PayLimitConfig.getInstance().updateConfig(null);
        assertEquals(42, PayLimitConfig.getInstance().limitDuring);
        assertEquals(1, PayLimitConfig.getInstance().limitTime);
    }

    @Test
    public void smsRetryTakesTheRemoteCountPlusTheFirstTryAndKeepsItForLater() {
        // smsRetryTime 1 becomes 2: the remote retry count plus the first try.
        SmsRetryConfig.getInstance().updateConfig("{\"smsRetryInterval\":7,\"smsRetryTime\":1}");
        assertEquals(7, GlobalCache.getInstance().smsRetryInterval);
        assertEquals(2, GlobalCache.getInstance().smsRetryTime);

        // A null config keeps the last applied values.
        SmsRetryConfig.getInstance().updateConfig(null);
        assertEquals(7, GlobalCache.getInstance().smsRetryInterval);
        assertEquals(2, GlobalCache.getInstance().smsRetryTime);

        // A non-numeric interval is ignored and the old value is kept.
        SmsRetryConfig.getInstance().updateConfig("{\"smsRetryInterval\":\"x\"}");
        assertEquals(7, GlobalCache.getInstance().smsRetryInterval);
    }
}
