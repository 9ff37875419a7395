package com.ixvavex.busdriver.ui;

import com.ixvavex.busdriver.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends AppTestSupport {
    @Test
    public void starts() throws Exception {
        Robolectric.buildActivity(Act_Splash.class).setup();
        Robolectric.buildActivity(Act_Login.class).setup();
        grantLocation();
        loggedIn();
        setLocation(20.01, 73.77);
        Act_Home home = Robolectric.buildActivity(Act_Home.class).setup().get();
        waitFor(() -> home.spBusNO.getAdapter().getCount() > 1);
        System.out.println("BUSES " + home.spBusNO.getAdapter().getCount());
        Robolectric.buildActivity(Act_PinLocation.class).setup();
    }
}
