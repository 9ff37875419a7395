/*
 * Checks Act_Splash's one-second delay and its choice of next screen. afterSplash idles the main
 * looper 900 ms to see that nothing has started yet, then 200 ms more, and returns the activity it
 * started as it finishes. Home opens only when isLogin is true and userId is neither "0" nor
 * empty.
 */
package com.ixvavex.busdriver.ui;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestSupport {
    private Intent afterSplash() {
        ActivityController<Act_Splash> splash = Robolectric.buildActivity(Act_Splash.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        // Nothing may start within the first 900 ms.
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.get().isFinishing());
        // Each call takes the started intent off the queue, so successive calls in one test see
        // only their own splash.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensLoginAfterOneSecondWhenNotLoggedIn() {
        assertEquals(Act_Login.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void opensHomeOnlyWhenLoggedInWithAUserId() {
        // A userId of "0" counts as no user even with isLogin true.
        prefs().edit().putBoolean("isLogin", true).putString("userId", "0").commit();
        assertEquals(Act_Login.class.getName(), afterSplash().getComponent().getClassName());
        prefs().edit().putString("userId", "").commit();
        assertEquals(Act_Login.class.getName(), afterSplash().getComponent().getClassName());
        prefs().edit().putString("userId", "7").commit();
        assertEquals(Act_Home.class.getName(), afterSplash().getComponent().getClassName());
        prefs().edit().putBoolean("isLogin", false).commit();
        assertEquals(Act_Login.class.getName(), afterSplash().getComponent().getClassName());
    }
}
