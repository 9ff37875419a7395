/*
 * Shared setup for the Robolectric UI tests: each test gets a fresh server, and activities built
 * after startServer call it through Class_Global.BASE_URL. Helpers seed a logged-in driver's
 * preferences, grant location permission, simulate a fix and open Act_Home once its buses load.
 * waitFor drives the main looper so that server answers reach the activities.
 */
package com.ixvavex.busdriver.ui;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.Spinner;

import com.ixvavex.busdriver.Class_Global;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import driverapi.DriverApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server for each test and points the app at it. */
public abstract class AppTestSupport {
    protected DriverApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new DriverApiServer();
        // Set before any activity is built, so activities created afterwards call this server.
        Class_Global.BASE_URL = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
        // Home keeps these in static fields, which outlive the Application of an earlier test.
        Act_Home.gpsTracker = null;
        Act_Home.getLocationUsingGoogleApi = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("BusDriverPreferences", Context.MODE_PRIVATE);
    }

    /** The prefs that a login of driver "ravi" stores. */
    protected void loggedIn() {
        prefs().edit().putString("userId", "7").putString("orgId", "1").putString("branchId", "2")
                .putString("loginUserName", "ravi")
                .putString("loginPassword", Base64.encodeToString("bus@123".getBytes(), Base64.DEFAULT).trim())
                .putBoolean("isLogin", true).commit();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation makes this the last known location that the location helpers read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Home of a logged-in driver at 20.01, 73.77, once the buses have come. */
    protected Act_Home home() throws Exception {
        grantLocation();
        loggedIn();
        setLocation(20.01, 73.77);
        Act_Home home = Robolectric.buildActivity(Act_Home.class).setup().get();
        // Position 0 holds no bus (a start with it selected is refused), so a count above one
        // means the server's buses have loaded.
        waitFor(() -> home.spBusNO.getCount() > 1);
        return home;
    }

    protected static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling runs the spinner's selection listener, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Retrofit delivers its answers, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds; Retrofit's calls run on other threads, so the
        // sleep gives them time before the looper is idled again.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
