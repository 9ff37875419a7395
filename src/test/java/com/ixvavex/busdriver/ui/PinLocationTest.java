/*
 * Tests Act_PinLocation, the map screen that shows a route's stops as markers and saves them back
 * to the server. It covers saving a dragged marker and a stop added through the naming dialog, and
 * holding stops that load before the map is ready. It also covers the refusals for a missing bus,
 * route or name, and an unknown route that loads nothing and cannot be saved.
 */
package com.ixvavex.busdriver.ui;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.ixvavex.busdriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLocationTest extends AppTestSupport {
    private static Act_PinLocation open(Intent intent) {
        return Robolectric.buildActivity(Act_PinLocation.class, intent).setup().get();
    }

    /** Adds a stop through the dialog of btnAddMarker. */
    private static void addStop(Act_PinLocation pin, String name) {
        pin.btnAddMarker.performClick();
        ((EditText) pin.alertDialog.findViewById(R.id.etStopName)).setText(name);
        pin.alertDialog.findViewById(R.id.btnSubmit).performClick();
        // Idles so the work the submit posts to the main looper runs.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsTheRoutesStopsAndSavesMovedAndAddedOnes() throws Exception {
        Act_Home home = home();
        select(home.spBusNO, 1);
        select(home.spRoute, 1);
        // Home starts the pin screen with the chosen bus and route; that intent is used here to
        // build it.
        home.btnAddStops.performClick();
        Act_PinLocation pin = open(shadowOf(app).getNextStartedActivity());
        // Route 21 has two stops on the server; the markers appear once they load.
        waitFor(() -> pin.markerArrayList.size() == 2);
        Marker mainGate = pin.markerArrayList.get(0).getMarker();
        assertEquals("Main Gate", mainGate.getTitle());

        // Moving the marker is enough for its new position to be saved under the same stop id 31.
        mainGate.setPosition(new LatLng(20.0020, 73.7810));
        addStop(pin, "School Gate");
        assertEquals(3, pin.markerArrayList.size());
        pin.btn_pin_location.performClick();
        // The activity finishes only after the save succeeds.
        waitFor(pin::isFinishing);

        assertEquals("Stops added successfully.!", ShadowToast.getTextOfLatestToast());
        // Both loaded stops and the added one are sent, the added one third.
        assertEquals(3, server.stops("21").size());
        JsonObject moved = server.stops("21").get(0).getAsJsonObject();
        assertEquals("31", moved.get("fld_bus_stop_Id").getAsString());
        assertEquals(20.0020, moved.get("fld_latitude").getAsDouble(), 1e-9);
        JsonObject added = server.stops("21").get(2).getAsJsonObject();
        assertEquals("School Gate", added.get("fld_bus_stop_name").getAsString());
        assertEquals(20.008, added.get("fld_latitude").getAsDouble(), 1e-9);
        assertEquals(73.7709, added.get("fld_longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void stopsAndANameGivenBeforeTheMapIsReadyWaitForIt() throws Exception {
        loggedIn();
        ActivityController<Act_PinLocation> controller = Robolectric.buildActivity(Act_PinLocation.class,
                new Intent(app, Act_PinLocation.class).putExtra("busId", "11").putExtra("routeId", "21")).create();
        Act_PinLocation pin = controller.get();
        waitFor(() -> pin.stopDetailsArrayList.size() == 2);
        addStop(pin, "School Gate");
        // At this point neither the loaded stops nor the new one have become markers.
        assertEquals(0, pin.markerArrayList.size());
        controller.start().resume().visible();
        // Once the activity is started, resumed and visible, the two held stops become markers.
        waitFor(() -> pin.markerArrayList.size() == 2);
        // Clicking submit on the dialog left open earlier now adds the named stop after the two
        // loaded ones.
        pin.alertDialog.findViewById(R.id.btnSubmit).performClick();
        assertEquals("School Gate", pin.markerArrayList.get(2).getMarker().getTitle());
    }

    @Test
    public void addingStopsNeedsABusARouteAndAName() throws Exception {
        Act_Home home = home();
        home.btnAddStops.performClick();
        assertEquals("Please select Bus.!", ShadowToast.getTextOfLatestToast());
        select(home.spBusNO, 1);
        home.btnAddStops.performClick();
        assertEquals("Please select Bus Route.!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        loggedIn();
        Act_PinLocation pin = open(new Intent(app, Act_PinLocation.class).putExtra("busId", "12").putExtra("routeId", "23"));
        waitFor(() -> pin.markerArrayList.size() == 1);
        addStop(pin, "");
        assertEquals("Please Enter Stop Name.!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pin.markerArrayList.size());
    }

    @Test
    public void aRouteTheServerDoesNotKnowGetsNoStopsAndIsNotSaved() throws Exception {
        loggedIn();
        Act_PinLocation pin = open(new Intent(app, Act_PinLocation.class).putExtra("busId", "11").putExtra("routeId", "99"));
        // Route 99 is unknown to the server, whose failure shows the generic error toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Internal Server Error.!\nPlease Try Later.!", ShadowToast.getTextOfLatestToast());
        addStop(pin, "Nowhere");
        pin.btn_pin_location.performClick();
        waitFor(() -> "Error in adding stops.!".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save keeps the screen open, and nothing is stored for route 99.
        assertFalse(pin.isFinishing());
        assertEquals(0, server.stops("99").size());
    }
}
