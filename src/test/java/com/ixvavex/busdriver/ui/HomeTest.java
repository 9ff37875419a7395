/*
 * Exercises Act_Home against DriverApiServer: filling the bus, route and journey-type spinners,
 * sending device info only once, and starting and stopping a trip through confirmation dialogs. It
 * also covers the location service that reports positions during a trip, restoring a running trip
 * on reopening, and the permission, GPS and exit prompts. home() puts the driver at 20.01, 73.77,
 * and startTrip picks positions 1, 2 and 1 of the bus, route and journey spinners, which is bus 11
 * on route 22, arriving "1".
 */
package com.ixvavex.busdriver.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import com.ixvavex.busdriver.Class_Global;
import com.ixvavex.busdriver.R;
import com.ixvavex.busdriver.model.BusRoute;
import com.ixvavex.busdriver.utils.ServiceUpdateBusLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import driverapi.DriverApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {
    private ServiceController<ServiceUpdateBusLocation> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so a dismissed prompt with the same message does
            // not match.
            if (dialog.isShowing() && message.equals(shadowOf((AlertDialog) dialog).getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses the positive button of the newest AlertDialog and idles the main looper, so the work
     * it starts on that looper runs before the next assertion.
     */
    private static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void startTrip(Act_Home home) throws Exception {
        select(home.spBusNO, 1);
        select(home.spRoute, 2);
        select(home.spToFrom, 1);
        home.imgStart.performClick();
        assertEquals("Are you sure you want to start bus?", shadowOf(latestDialog()).getMessage());
        confirm();
        // The start call goes to the server, so this waits until the app records the trip as
        // started.
        waitFor(() -> prefs().getBoolean("isBusStarted", false));
    }

    @Test
    public void listsTheBusesAndTheRoutesOfThePickedBus() throws Exception {
        Act_Home home = home();
        // Position 0 plus two buses; BUS 12 is at position 2.
        assertEquals(3, home.spBusNO.getCount());
        assertEquals("BUS 12", home.spBusNO.getItemAtPosition(2).toString());
        select(home.spBusNO, 1);
        assertEquals(3, home.spRoute.getCount());
        assertEquals("22", ((BusRoute) home.spRoute.getItemAtPosition(2)).getFld_route_id());
        select(home.spBusNO, 2);
        assertEquals(2, home.spRoute.getCount());
        select(home.spToFrom, 2);
        // Journey position 2 is stored as isArriving "2" along with the position itself, and
        // reopening during a trip reads both back.
        assertEquals("2", prefs().getString("isArriving", ""));
        assertEquals(2, prefs().getInt("journyTypeSelectedPos", 0));
    }

    @Test
    public void sendsTheDeviceInfoOnlyWhenItChanged() throws Exception {
        home();
        waitFor(() -> !prefs().getString("apk_version", "").isEmpty());
        assertEquals("#APK_1.0", prefs().getString("apk_version", ""));
        assertEquals("#API_35", prefs().getString("api_version", ""));
        assertEquals("#OS_" + Build.VERSION.RELEASE, prefs().getString("sdk_version", ""));
        // The server's record for user 7 ends with the same three tags that were stored in
        // preferences.
        assertTrue(server.mobileInfo("7").endsWith("#APK_1.0#API_35#OS_" + Build.VERSION.RELEASE));

        // A second server with no record; because the stored versions still match, opening Home
        // again must send nothing to it.
        DriverApiServer fresh = new DriverApiServer();
        Class_Global.BASE_URL = fresh.baseUrl();
        try {
            Act_Home again = Robolectric.buildActivity(Act_Home.class).setup().get();
            waitFor(() -> again.spBusNO.getCount() > 1);
            assertNull(fresh.mobileInfo("7"));
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void startingATripSendsTheLocationAndSwapsTheButtons() throws Exception {
        Act_Home home = home();
        startTrip(home);
        // The trip is looked up by the tracker id that starting left in preferences.
        DriverApiServer.Trip trip = server.trip(prefs().getString("busTrackerId", ""));
        assertEquals("11", trip.busId);
        assertEquals("22", trip.routeId);
        assertEquals("1", trip.isArriving);
        assertArrayEquals(new double[]{20.01, 73.77}, trip.positions.get(0), 1e-9);
        assertEquals(2, prefs().getInt("refreshTime", 0));
        assertFalse(home.imgStart.isEnabled());
        assertTrue(home.imgStop.isEnabled());
        assertFalse(home.spBusNO.isEnabled());
        assertEquals(R.mipmap.start_disabled, image(home.imgStart));
        assertEquals(R.mipmap.stop_enabled, image(home.imgStop));
        // Starting a trip also starts ServiceUpdateBusLocation; the service test builds the
        // service from this same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceUpdateBusLocation.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aTripIsStartedOnlyWithBusRouteAndJourneyType() throws Exception {
        Act_Home home = home();
        // Each click checks one choice in order (bus, route, journey type) and stops at the first
        // missing one with a toast.
        home.imgStart.performClick();
        assertEquals("Please select Bus", ShadowToast.getTextOfLatestToast());
        select(home.spBusNO, 1);
        home.imgStart.performClick();
        assertEquals("Please select Route", ShadowToast.getTextOfLatestToast());
        select(home.spRoute, 1);
        home.imgStart.performClick();
        assertEquals("Please select Journey Type", ShadowToast.getTextOfLatestToast());
        assertFalse(shown("Are you sure you want to start bus?"));
    }

    @Test
    public void theServiceReportsEachNewLocationWhileTheTripRuns() throws Exception {
        startTrip(home());
        DriverApiServer.Trip trip = server.trip(prefs().getString("busTrackerId", ""));
        // Robolectric does not run started services, so the intent Home sent is used to build and
        // drive the service by hand.
        service = Robolectric.buildService(ServiceUpdateBusLocation.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1).startCommand(0, 2);
        setLocation(20.02, 73.78);
        waitFor(() -> trip.positions.size() > 1);
        assertArrayEquals(new double[]{20.02, 73.78}, trip.positions.get(1), 1e-9);
        service.destroy();
        service = null;
        int reported = trip.positions.size();
        // Waiting 2.5 s and finding the count unchanged shows that destroy stopped the reports.
        Thread.sleep(2500);
        assertEquals(reported, trip.positions.size());
    }

    @Test
    public void stoppingATripClosesItAndSwapsTheButtonsBack() throws Exception {
        Act_Home home = home();
        startTrip(home);
        DriverApiServer.Trip trip = server.trip(prefs().getString("busTrackerId", ""));
        setLocation(20.03, 73.79);
        // With an empty password the stop is not completed: the buttons stay as they were and the
        // server keeps the trip open.
        home.loginPassword = "";
        home.imgStop.performClick();
        confirm();
        // This condition already holds, so the wait only lets the looper run whatever the refused
        // stop posted.
        waitFor(() -> !home.imgStart.isEnabled());
        assertTrue(home.imgStop.isEnabled());
        assertTrue(trip.open);
        home.loginPassword = prefs().getString("loginPassword", "");
        home.imgStop.performClick();
        assertEquals("Are you sure you want to stop bus?", shadowOf(latestDialog()).getMessage());
        confirm();
        waitFor(() -> !prefs().getBoolean("isBusStarted", true));
        assertFalse(trip.open);
        // The closing position is the location set before stopping.
        assertArrayEquals(new double[]{20.03, 73.79}, trip.positions.get(trip.positions.size() - 1), 1e-9);
        // busTrackerId is cleared to an empty string, not removed, since a removal would return
        // the default "x".
        assertEquals("", prefs().getString("busTrackerId", "x"));
        assertTrue(home.imgStart.isEnabled());
        assertFalse(home.imgStop.isEnabled());
        assertEquals(R.mipmap.start_enabled, image(home.imgStart));
        assertEquals(R.mipmap.stop_disabled, image(home.imgStop));
        assertEquals(ServiceUpdateBusLocation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reopeningDuringATripRestoresAndLocksIt() throws Exception {
        // Seeds the preferences of a trip in progress: tracker 101 on bus 11, route 22, journey
        // position 2.
        prefs().edit().putBoolean("isBusStarted", true).putString("busTrackerId", "101").putString("busId", "11")
                .putString("routeId", "22").putString("isArriving", "2").putInt("journyTypeSelectedPos", 2).commit();
        Act_Home home = home();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, home.spBusNO.getSelectedItemPosition());
        // Bus 11 is at position 1, and its route is selected by matching id 22.
        assertEquals("22", ((BusRoute) home.spRoute.getSelectedItem()).getFld_route_id());
        assertEquals(2, home.spToFrom.getSelectedItemPosition());
        assertFalse(home.spBusNO.isEnabled());
        assertFalse(home.spRoute.isEnabled());
        assertFalse(home.imgStart.isEnabled());
        assertTrue(home.imgStop.isEnabled());
        assertEquals("2", prefs().getString("isArriving", ""));
    }

    @Test
    public void asksForLocationPermissionExplainsARefusalAndLoadsHomeOnAGrant() throws Exception {
        loggedIn();
        Act_Home home = Robolectric.buildActivity(Act_Home.class).setup().get();
        // Without a granted permission, Home requests it with code 22 on creation.
        assertEquals(22, shadowOf(home).getLastRequestedPermission().requestCode);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], true);
        // A refusal while Android still offers a rationale shows "Location Permission Denied",
        // whose button leads to another request with code 22.
        home.onRequestPermissionsResult(22, fine, denied);
        assertEquals("Location Permission Denied", shadowOf(latestDialog()).getTitle());
        confirm();
        assertEquals(22, shadowOf(home).getLastRequestedPermission().requestCode);
        // With no rationale, as after the user chose not to be asked again, the dialog's button
        // leads to the app's settings page instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], false);
        home.onRequestPermissionsResult(22, fine, denied);
        assertEquals("Allow all Permissions First", shadowOf(latestDialog()).getTitle());
        confirm();
        Intent next;
        // Permission requests are recorded as started activities too, so they are skipped to reach
        // the settings intent.
        do {
            next = shadowOf(home).getNextStartedActivityForResult().intent;
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        grantLocation();
        // Granting loads the bus list that creation skipped.
        home.onRequestPermissionsResult(22, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> home.spBusNO.getCount() == 3);
        home.imgStart.performClick();
        assertEquals("Please select Bus", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksToTurnOnGpsWhenItIsOff() {
        grantLocation();
        loggedIn();
        // GPS off while permission is granted makes Home prompt to enable it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(Act_Home.class).setup();
        assertTrue(shown("Your GPS seems to be disabled, do you want to enable it?"));
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        Act_Home home = home();
        home.onBackPressed();
        assertEquals("Are you sure you want to exit?", shadowOf(latestDialog()).getMessage());
        // Showing the prompt alone does not finish the activity; only the positive answer does.
        assertFalse(home.isFinishing());
        confirm();
        assertTrue(home.isFinishing());
    }
}
