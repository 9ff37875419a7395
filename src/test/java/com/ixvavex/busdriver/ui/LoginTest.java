/*
 * Drives Act_Login against DriverApiServer. A valid login stores the driver's ids and encoded
 * password, sends device info and opens Home, while empty fields, a rejected password, an
 * unreachable server and a missing network each end without logging in. logIn types both fields
 * and clicks the login view.
 */
package com.ixvavex.busdriver.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {
    private Act_Login login;

    @Before
    public void open() {
        login = Robolectric.buildActivity(Act_Login.class).setup().get();
    }

    private void logIn(String user, String password) {
        login.et_username.setText(user);
        login.et_password.setText(password);
        login.tv_login.performClick();
    }

    @Test
    public void logsInStoresTheDriverAndOpensHome() throws Exception {
        logIn("ravi", "bus@123");
        // Login finishes only after the server answers, so waiting on isFinishing waits for the
        // round trip.
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Act_Home.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals("7", prefs().getString("userId", ""));
        assertEquals("1", prefs().getString("orgId", ""));
        assertEquals("2", prefs().getString("branchId", ""));
        assertEquals("ravi", prefs().getString("loginUserName", ""));
        // Compared after trim because Base64.DEFAULT output ends with a newline.
        assertEquals("YnVzQDEyMw==", prefs().getString("loginPassword", "").trim());
        // Unlike Home's upload, the login string starts with a MODEL_ tag before the version tags.
        assertTrue(server.mobileInfo("7").matches("MODEL_.*#APK_1\\.0#API_35#OS_.*"));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        logIn("", "bus@123");
        assertEquals("Please Enter Username.!", ShadowToast.getTextOfLatestToast());
        // Spaces alone count as an empty password.
        logIn("ravi", "  ");
        assertEquals("Please Enter Password.!", ShadowToast.getTextOfLatestToast());
        // No request may reach the server, so no device info is recorded for user 7.
        shadowOf(getMainLooper()).idle();
        assertNull(server.mobileInfo("7"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        logIn("ravi", "bus@124");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login leaves isLogin unset.
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void failedCallShowsTheErrorToast() throws Exception {
        // With the server stopped the call fails, and the app shows its generic error toast.
        server.stop();
        logIn("ravi", "bus@123");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Internal Server Error.!\nPlease Try Later.!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        // A null active network makes Class_ConnectionDetector report offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn("ravi", "bus@123");
        // The sleep and idle give a call time to show up if one were made; none must.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(server.mobileInfo("7"));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(login.isFinishing());
    }
}
