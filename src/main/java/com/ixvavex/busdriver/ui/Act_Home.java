/*
 * Runs the driver's home screen, where a bus, a route and a journey type are picked and a trip is
 * started or stopped on the server. On launch it checks the location permission and GPS, compares
 * the device info string with the stored copy, and loads the buses and their routes through
 * Retrofit. Picking a bus fills the route spinner, and a confirmed start posts the trip, keeps the
 * returned tracker ID and state in the "BusDriverPreferences" file and launches
 * ServiceUpdateBusLocation. Stop reads that stored state back, posts the stop, then clears the
 * state and ends the service. Because trip state lives in preferences, the screen comes back with
 * its controls locked while a trip runs.
 */
package com.ixvavex.busdriver.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvavex.busdriver.Class_Global;
import com.ixvavex.busdriver.R;
import com.ixvavex.busdriver.model.BusDetails;
import com.ixvavex.busdriver.model.BusRoute;
import com.ixvavex.busdriver.model.StartBusResponse;
import com.ixvavex.busdriver.utils.Class_ConnectionDetector;
import com.ixvavex.busdriver.utils.GPSTracker;
import com.ixvavex.busdriver.utils.GetLocationUsingGoogleApi;
import com.ixvavex.busdriver.utils.RetrofitAPI;
import com.ixvavex.busdriver.utils.ServiceUpdateBusLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Receives the Google API client callbacks itself; only a suspended connection gets handled, by
 * reconnecting.
 */
public class Act_Home extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public Activity mActivity;
    public Context mContext;
    public static final String TAG = "MainActivity";
    ArrayAdapter<BusDetails> arrayAdapterBusDetails;
    ImageView imgStart, imgStop;
    Spinner spBusNO, spRoute, spToFrom;
    /**
     * isArriving holds "1" for arriving to school, "2" for departing, or "" when no journey type
     * has been picked.
     */
    String isArriving, loginPassword, orgId, branchId ;
    String userId = "", loginUserName = "";
    String busId, routeId;
    Class_ConnectionDetector cd;
    /**
     * Position in the journey spinner: 0 is the placeholder, 1 is arriving, 2 is departing. It is
     * saved so a running trip can restore the spinner.
     */
    int journyTypeSelectedPos;
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Both location helpers are static, so they outlive this activity instance and are shared with
     * any later one. They are created lazily and rebuilt when they cannot give a fix.
     */
    public static GPSTracker gpsTracker;
    public static GetLocationUsingGoogleApi getLocationUsingGoogleApi;
    private LocationRequest mLocationRequest = new LocationRequest();
    //region Location service variables
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private long LOCATION_REFRESH_TIME;
    private float LOCATION_REFRESH_DISTANCE;
    private LocationManager mLocationManager;
    private static final int REQUEST_GPS_STATUS_CHECK = 33;
    //endregion
    double latitude = 0, longitude = 0;
    Button btnAddStops;
    Timer refreshTimer;
    /**
     * Kept so dialogOpenSetting can tell whether its dialog is already on screen and avoid
     * stacking a second one.
     */
    AlertDialog settingDialog;
    //region permission variables
    private static final int REQUEST_ID_LOCATION_PERMISSIONS = 22;
    /**
     * Only fine location is requested, and it is the only permission that
     * onRequestPermissionsResult has a rationale case for.
     */
    private static final String[] PERMISSIONS_LOCATION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int REQUEST_PERMISSION_SETTING = 11;
    //endregion

    Gson gson = new GsonBuilder().setLenient().create();
    /**
     * Logs only request and response headers, under the tag "Retro", so bodies stay out of the
     * log.
     */
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(@Nullable String message) {
            Log.w("Retro", message);
        }
    }).setLevel(HttpLoggingInterceptor.Level.HEADERS);
    /**
     * Connect and read timeouts are five minutes each, so a stalled call keeps its progress dialog
     * up that long before onFailure runs.
     */
    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES).addInterceptor(interceptor).build();
    /**
     * Each activity instance builds its own client, using the lenient Gson instance to parse
     * responses.
     */
    Retrofit retrofit = new Retrofit.Builder().baseUrl(Class_Global.BASE_URL)
            .client(client).addConverterFactory(GsonConverterFactory.create(gson)).build();
    RetrofitAPI apiService = retrofit.create(RetrofitAPI.class);

    /**
     * Built by getMobileInfo as the model, APK, API and OS parts joined together, and sent by
     * updateMobileInfo.
     */
    String mobile_info = "";
    String model = "";
    String apk_version = "";
    String api_version = "";
    String sdk_version = "";
    /**
     * True while the server holds a started trip. It is loaded from preferences in init, set by
     * startBus and cleared by a successful stop, and it decides whether the controls come up
     * locked.
     */
    boolean isBusStarted = false;
    /**
     * Refresh interval returned by the start-bus call. It is saved under "refreshTime" next to the
     * other trip keys.
     */
    private int refreshTime;
    /**
     * Server ID of the running trip. stopBus sends it only when it is neither "" nor "0".
     */
    String busTrackerId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cd = new Class_ConnectionDetector(getApplicationContext());
        setContentView(R.layout.xml_home);
        mActivity = this;
        mContext = this;
        // mContext and mActivity must be set before this call, because checkPermissions passes
        // them to the permission APIs.
        checkPermissions();
        // Fills the version fields before init runs, since init compares them with the stored
        // copies.
        getMobileInfo(this);
        // The API client is built only when Play services is ready. Otherwise mGoogleApiClient
        // stays null, and onStart, onStop and init all test for that.
        if (checkPlayServices()) {
            buildGoogleApiClient();
        }

        if (getLocationUsingGoogleApi == null) {
            getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(this, this);
        }
        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(this);
        }
        // init returns early when location permission is missing. It then runs again from
        // onRequestPermissionsResult or onActivityResult.
        init();
    }

    /**
     * Returns true only on SUCCESS. A recoverable error also shows the Play services error dialog,
     * yet still returns false, so no API client gets built on this launch.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers this activity for both callback kinds and adds the fused location API. The client
     * does not connect until onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * Reconnects at once, so a suspended client does not stay disconnected until the next onStart.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The request only gets high-accuracy priority here; this class never passes it to a location
     * call.
     */
    protected void createLocationRequest() {
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Connecting in onStart and disconnecting in onStop ties the client to the visible part of the
     * lifecycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Loads the login and trip state, builds the spinners and wires every button. It may run more
     * than once (after a permission grant or a return from settings), and each run replaces the
     * adapters and listeners.
     */
    public void init() {
        // Login details and trip state come from the same private preferences file that startBus,
        // stopBus and the spinner listeners write to.
        SharedPreferences sp = getSharedPreferences("BusDriverPreferences", Context.MODE_PRIVATE);
        userId = sp.getString("userId", "").trim();
        orgId = sp.getString("orgId", "").trim();
        branchId = sp.getString("branchId", "").trim();
        loginUserName = sp.getString("loginUserName", "");
        loginPassword = sp.getString("loginPassword", "").trim();
        busId = sp.getString("busId", "");
        routeId = sp.getString("routeId", "");
        // A trip started before the app closed comes back here as true, together with its bus,
        // route, tracker ID and journey position.
        isBusStarted = sp.getBoolean("isBusStarted", false);
        busTrackerId = sp.getString("busTrackerId", "");
        journyTypeSelectedPos = sp.getInt("journyTypeSelectedPos", 0);
        String versionApk = sp.getString("apk_version", "").trim();
        String versionApi = sp.getString("api_version", "").trim();
        String versionOs = sp.getString("sdk_version", "").trim();

        btnAddStops = findViewById(R.id.btnAddStops);
        // Turns null into "" so the equals calls below cannot throw. The stored copies keep the
        // same "#APK_", "#API_" and "#OS_" prefixes, so both sides compare alike.
        apk_version = apk_version == null ? "" : apk_version.trim();
        api_version = api_version == null ? "" : api_version.trim();
        sdk_version = sdk_version == null ? "" : sdk_version.trim();


        // Uploads the device info only when a part differs from the copy saved after the last good
        // upload and the device is online. After an app update, for example, the "#APK_" value
        // changes and the upload runs once more.
        if ( ( ! apk_version.equals(versionApk) || ! api_version.equals(versionApi) || ! sdk_version.equals(versionOs) ) && cd.isConnectingToInternet()) {
            updateMobileInfo();
        }

        spBusNO = findViewById(R.id.spBusNO);
        spRoute = findViewById(R.id.spRoute);
        spToFrom = findViewById(R.id.spToFrom);
        imgStart = findViewById(R.id.imgStart);
        imgStop = findViewById(R.id.imgStop);

        // Item order matters: the listeners match these labels by text, and journyTypeSelectedPos
        // relies on position 1 being arriving and 2 being departing.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
                (mContext, R.layout.spinner_dropdown_selected);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        arrayAdapter.add("Select Journey Type");
        arrayAdapter.add("Arriving to School");
        arrayAdapter.add("Departing from School");
        spToFrom.setAdapter(arrayAdapter);

        arrayAdapterBusDetails = new ArrayAdapter<BusDetails>
                (mContext, R.layout.spinner_dropdown_selected);
        arrayAdapterBusDetails.setDropDownViewResource(R.layout.spinner_dropdown);
        // The placeholder has an empty bus ID, so leaving it selected makes busId "" and fails the
        // "select Bus" checks.
        arrayAdapterBusDetails.add(new BusDetails("","Select Bus"));
        spBusNO.setAdapter(arrayAdapterBusDetails);

        // Without fine or coarse location, none of the click or selection listeners below get
        // attached, and the buttons do nothing until init runs again after a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // During the first init from onCreate the client is not connected yet (connect happens in
        // onStart), so this is skipped and the coordinates stay 0.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        if (mLastLocation != null) {
            longitude = mLastLocation.getLongitude();
            latitude = mLastLocation.getLatitude();
        }

        btnAddStops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads the current selections into busId and routeId. A placeholder gives ""
                // and trips the checks below.
                BusDetails busDetails = (BusDetails) spBusNO.getSelectedItem();

                if ( busDetails != null ) {
                    busId = busDetails.getFld_bus_id();
                }
                BusRoute busRouteDetails = (BusRoute) spRoute.getSelectedItem();

                if ( busRouteDetails != null ) {
                    routeId = busRouteDetails.getFld_route_id();
                }

                if ( busId.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please select Bus.!", Toast.LENGTH_SHORT).show();
                } else if ( routeId.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please select Bus Route.!", Toast.LENGTH_SHORT).show();
                } else {
                    // Opens the stop-pinning screen with the literal coordinates on the next
                    // lines, plus the chosen bus and route IDs.
                    Intent intent = new Intent(Act_Home.this, Act_PinLocation.class);
                    intent.putExtra("latitude", Double.valueOf("20.008"));
                    intent.putExtra("longitude", Double.valueOf("73.7709"));
                    intent.putExtra("busId", busId);
                    intent.putExtra("routeId", routeId);
                    startActivity(intent);
                }
            }
        });

        // The bus list loads only when online. Offline, the bus spinner holds only its
        // placeholder.
        if ( cd.isConnectingToInternet() ) {
            getBusRouteDetails();
        }

        // Each bus selection, whether a user pick or a setSelection from parseBusDetails, rebuilds
        // the route list from that bus's routes, which resets the route choice.
        spBusNO.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A new adapter is made on each selection, headed by a placeholder route with an
                // empty ID, as the bus list is.
                ArrayAdapter<BusRoute> arrayAdapter = new ArrayAdapter<BusRoute>
                        (mContext, R.layout.spinner_dropdown_selected);
                arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
                arrayAdapter.add(new BusRoute("","Select Bus Route"));
                BusDetails busDetails = (BusDetails) spBusNO.getSelectedItem();

                if (busDetails != null &&  busDetails.getRouteDetails() != null) {
                    arrayAdapter.addAll(busDetails.getRouteDetails());
                }

                spRoute.setAdapter(arrayAdapter);

                // Restore the saved route while a trip is running
                if (isBusStarted) {
                    // Example: saved routeId "7" and items ["", "5", "7"]; the loop selects
                    // position 2 without animation and stops. With no match, the placeholder stays
                    // selected.
                    for ( int p = 0; p < arrayAdapter.getCount(); p++ ) {
                        BusRoute route = arrayAdapter.getItem(p);
                        String routeId = route.getFld_route_id();

                        // Both IDs are trimmed and compared without case, so " 7" matches "7".
                        if( routeId != null && routeId.trim().equalsIgnoreCase(Act_Home.this.routeId.trim()) ) {
                            spRoute.setSelection(p, false);
                            return;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Saves the journey choice as soon as it changes, so stopBus and a restarted screen can
        // read it.
        spToFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Starts from the stored values, so picking the placeholder (position 0) writes
                // back the previous choice unchanged instead of clearing it.
                SharedPreferences sharedPreferences = getSharedPreferences("BusDriverPreferences", Context.MODE_PRIVATE);
                isArriving = sharedPreferences.getString("isArriving", "");
                journyTypeSelectedPos = sharedPreferences.getInt("journyTypeSelectedPos", 0);
                String journeyType = (String) spToFrom.getSelectedItem();

                if (journeyType != null) {
                    if (journeyType.trim().equalsIgnoreCase("Arriving to School")) {
                        isArriving = "1";
                        journyTypeSelectedPos = spToFrom.getSelectedItemPosition();
                    } else if (journeyType.trim().equalsIgnoreCase("Departing from School")) {
                        isArriving = "2";
                        journyTypeSelectedPos = spToFrom.getSelectedItemPosition();
                    }
                }
                // commit writes the file synchronously, so the values are on disk before the
                // listener returns.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("journyTypeSelectedPos", journyTypeSelectedPos);
                editor.putString("isArriving", isArriving);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Gathers a location fix and the three selections, validates them in order (bus, route,
        // journey type), and only when online asks for confirmation before calling startBus.
        imgStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first, so the journey type must come from the current spinner selection;
                // the placeholder leaves it "" and fails validation.
                isArriving = "";

                // Tries the Google API helper first. When it cannot give a fix it is rebuilt for a
                // later attempt, and the coordinates keep whatever values they already held.
                if ( getLocationUsingGoogleApi != null && getLocationUsingGoogleApi.canGetLocation() &&
                        getLocationUsingGoogleApi.getLocation() != null ) {
                    latitude = getLocationUsingGoogleApi.getLocation().getLatitude();
                    longitude = getLocationUsingGoogleApi.getLocation().getLongitude();
                } else {
                    getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(mContext, mActivity);
                }
                // 0 in either coordinate counts as no fix, and the GPS tracker is tried as a
                // fallback. An unusable tracker is rebuilt, and the coordinates stay as they are.
                if (latitude == 0 || longitude == 0) {
                    if (gpsTracker != null && gpsTracker.canGetLocation) {
                        latitude = gpsTracker.getLatitude();
                        longitude = gpsTracker.getLongitude();
                    } else {
                        gpsTracker = new GPSTracker(mContext);
                    }
                }

                BusDetails busDetails = (BusDetails) spBusNO.getSelectedItem();

                if ( busDetails != null ) {
                    busId = busDetails.getFld_bus_id();
                }
                BusRoute busRouteDetails = (BusRoute) spRoute.getSelectedItem();

                if ( busRouteDetails != null ) {
                    routeId = busRouteDetails.getFld_route_id();
                }

                // The position is taken even for the placeholder, and startBus saves it as
                // journyTypeSelectedPos.
                String journeyType = (String) spToFrom.getSelectedItem();
                journyTypeSelectedPos = spToFrom.getSelectedItemPosition();

                if (journeyType != null) {
                    if (journeyType.trim().equalsIgnoreCase("Arriving to School")) {
                        isArriving = "1";
                    } else if (journeyType.trim().equalsIgnoreCase("Departing from School")) {
                        isArriving = "2";
                    }
                }

                // The checks run in order, so only the first missing choice gets a toast.
                if (busId == null || busId.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please select Bus", Toast.LENGTH_SHORT).show();
                } else if (routeId == null || routeId.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please select Route", Toast.LENGTH_SHORT).show();
                } else if (isArriving == null || isArriving.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please select Journey Type", Toast.LENGTH_SHORT).show();
                } else {
                    // Offline, the click does nothing and shows no message.
                    if (cd.isConnectingToInternet()) {
                        new AlertDialog.Builder(mContext).setTitle("Start Bus").setMessage("Are you sure you want to start bus?").
                                setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startBus();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
            }
        });

        // Asks for confirmation only when online. On "Yes" it switches the controls to stopped at
        // once, refreshes the location and calls stopBus, which locks them again if the server
        // refuses.
        imgStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( cd.isConnectingToInternet() ) {
                    new AlertDialog.Builder(mContext).setTitle("Stop Bus").setMessage("Are you sure you want to stop bus?").setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The UI shows a stopped trip before the server answers.
                                    // stopBus calls showTripRunning to undo this on a refused or
                                    // failed stop.
                                    imgStart.setEnabled(true);
                                    spBusNO.setEnabled(true);
                                    spRoute.setEnabled(true);

                                    imgStop.setEnabled(false);
                                    imgStart.setImageResource(R.mipmap.start_enabled);
                                    imgStop.setImageResource(R.mipmap.stop_disabled);

                                    if ( getLocationUsingGoogleApi != null && getLocationUsingGoogleApi.canGetLocation() &&
                                            getLocationUsingGoogleApi.getLocation() != null ) {
                                        latitude = getLocationUsingGoogleApi.getLocation().getLatitude();
                                        longitude = getLocationUsingGoogleApi.getLocation().getLongitude();
                                    } else {
                                        getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(mContext, mActivity);
                                    }
                                    if (latitude == 0 || longitude == 0) {
                                        if (gpsTracker != null && gpsTracker.canGetLocation) {
                                            latitude = gpsTracker.getLatitude();
                                            longitude = gpsTracker.getLongitude();
                                        } else {
                                            gpsTracker = new GPSTracker(mContext);
                                        }
                                    }

                                    // stopBus gathers the location again and reads trip state from
                                    // preferences, not from these fields.
                                    stopBus();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            }
        });
    }

    //region checkGpsEnable()
    public void checkGpsEnable() {
        // Any exception here, including a missing location service, is printed and swallowed, so
        // the screen carries on without a GPS prompt.
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Nothing happens when the GPS provider is already on.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (getLocationUsingGoogleApi == null) {
                    getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(this, this);
                }
                if (gpsTracker == null) {
                    gpsTracker = new GPSTracker(this);
                }
                // The helper gets the first try at turning GPS on, with request code 33. Only when
                // it returns false does the fallback dialog appear, whose "No" ends the whole
                // process.
                boolean isGpsStatus = getLocationUsingGoogleApi.enableGps(this, REQUEST_GPS_STATUS_CHECK);
                if (!isGpsStatus) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(1);
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region mobile information
    public String getDeviceName() {
        // Avoids doubling the maker name. Maker "Maker" with model "Maker M5" gives "Maker M5",
        // and model "M5" gives "Maker M5". startsWith is case-sensitive, so "maker M5" would still
        // get the prefix.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Each part is built in its own try, so one failure leaves only that field at its earlier
     * value ("" at first) and the others are still filled.
     */
    public void getMobileInfo(Context mContext) {
        try {
            model = "MODEL_" + getDeviceName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            // versionName comes from this app's own package info, with flags 0.
            apk_version = "#APK_" + info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            api_version = "#API_" + String.valueOf(android.os.Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sdk_version = "#OS_" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The parts join with no separator beyond their own prefixes, for example "MODEL_Maker
            // M5#APK_<versionName>#API_<SDK_INT>#OS_<release>".
            mobile_info = model + apk_version + api_version + sdk_version;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device info string with the login details and an empty fcmId. On failure nothing
     * is saved, so init tries again on the next launch.
     */
    public void updateMobileInfo() {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userId", userId);
            map.put("fcmId", "");
            map.put("mobile_info", mobile_info);
            map.put("userName", loginUserName);
            map.put("password", loginPassword);

            // enqueue runs the call off the main thread, and Retrofit delivers the callbacks on
            // the main thread on Android.
            Call<String> callUpdateMobileInfo = apiService.updateMobileInfo(map);
            callUpdateMobileInfo.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        String stringResponse = response.body();

                        // Only the exact body "success" counts. Then the three version strings are
                        // saved so later launches skip the upload until one of them changes.
                        if (stringResponse != null && ! stringResponse.equals("") && stringResponse.equals("success")) {
                            SharedPreferences sp = getSharedPreferences("BusDriverPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = sp.edit();
                            e.putString("apk_version", apk_version);
                            e.putString("api_version", api_version);
                            e.putString("sdk_version", sdk_version);
                            e.commit();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    public void startBus() {
        // The progress dialog cannot be cancelled, so the screen stays blocked until a callback
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage("Wait while loading..!!");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Coordinates go as strings of the current fields, which can still be 0.0 when no fix was
        // found.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("busId", busId);
        param.put("routeId", routeId);
        param.put("driverId", userId);
        param.put("latitude", String.valueOf(latitude));
        param.put("longitude", String.valueOf(longitude));
        param.put("isArriving", isArriving);
        param.put("userName", loginUserName);
        param.put("password", loginPassword);

        // Returns at once. The server result arrives in the callbacks below.
        Call<StartBusResponse> callStartBus = apiService.startBus(param);
        callStartBus.enqueue(new Callback<StartBusResponse>() {
            @Override
            public void onResponse(Call<StartBusResponse> call, Response<StartBusResponse> response) {
                progressDialog.dismiss();
                try {
                    StartBusResponse startBusResponse = response.body();

                    // Status is compared without case. Any other status dismisses the dialog and
                    // does nothing else, with no message.
                    if ( startBusResponse != null && startBusResponse.getStatus() != null && startBusResponse.getStatus().equalsIgnoreCase("success")) {
                        String busTrackerId = startBusResponse.getBusTrackerId();
                        // The local busTrackerId shadows the field, so the field is not updated
                        // here. The new ID reaches stopBus through preferences.
                        refreshTime = startBusResponse.getRefreshTime();

                        // Saves the whole trip state in one commit, so init and stopBus can
                        // rebuild it even after the process restarts.
                        SharedPreferences sharedPreferences = getSharedPreferences("BusDriverPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("busId", busId);
                        editor.putString("routeId", routeId);
                        editor.putBoolean("isBusStarted", true);
                        editor.putString("busTrackerId", busTrackerId);
                        editor.putInt("refreshTime", refreshTime);
                        editor.putString("isArriving", isArriving);
                        editor.putInt("journyTypeSelectedPos", journyTypeSelectedPos);
                        editor.commit();

                        // Locks the bus and route choices while the trip runs. The journey spinner
                        // stays enabled.
                        imgStart.setEnabled(false);
                        spBusNO.setEnabled(false);
                        spRoute.setEnabled(false);

                        imgStop.setEnabled(true);
                        imgStart.setImageResource(R.mipmap.start_disabled);
                        imgStop.setImageResource(R.mipmap.stop_enabled);

                        // The location update service starts only after the trip state is saved.
                        startService(new Intent(mContext, ServiceUpdateBusLocation.class));
                    }
                } catch ( Exception e) {
                    Toast.makeText(getApplicationContext(), "Internal server error..\nPlease try again..", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<StartBusResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Internal server error..\nPlease try again..", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the trip state from preferences, because the start callback saves the tracker ID only
     * there. It then posts a stop to the server or, with no started trip, just resets the
     * controls.
     */
    public void stopBus() {
        if ( refreshTimer != null ) {
            refreshTimer.cancel();
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage("Wait while loading..!!");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Same two-step location lookup as the start button. It runs again here because stopBus
        // needs its own fix.
        if ( getLocationUsingGoogleApi != null && getLocationUsingGoogleApi.canGetLocation() &&
                getLocationUsingGoogleApi.getLocation() != null ) {
            latitude = getLocationUsingGoogleApi.getLocation().getLatitude();
            longitude = getLocationUsingGoogleApi.getLocation().getLongitude();
        } else {
            getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(mContext, mActivity);
        }
        if (latitude == 0 || longitude == 0) {
            if (gpsTracker != null && gpsTracker.canGetLocation) {
                latitude = gpsTracker.getLatitude();
                longitude = gpsTracker.getLongitude();
            } else {
                gpsTracker = new GPSTracker(mContext);
            }
        }
        // Prefs win over the in-memory fields, so the tracker ID saved by a start in an earlier
        // session is the one that gets stopped.
        SharedPreferences sharedPreferences = getSharedPreferences("BusDriverPreferences", MODE_PRIVATE);
        isBusStarted = sharedPreferences.getBoolean("isBusStarted", false);
        busTrackerId = sharedPreferences.getString("busTrackerId", "");
        isArriving = sharedPreferences.getString("isArriving", "");

        // A named journey type in the spinner overrides the stored isArriving value. The
        // placeholder keeps the stored one.
        String journeyType = (String) spToFrom.getSelectedItem();

        if (journeyType != null) {
            if (journeyType.trim().equalsIgnoreCase("Arriving to School")) {
                isArriving = "1";
            } else if (journeyType.trim().equalsIgnoreCase("Departing from School")) {
                isArriving = "2";
            }
        }

        // With no started trip or a tracker ID of "" or "0", no request is sent and only the
        // controls are reset.
        if (isBusStarted && ! busTrackerId.equals("") && ! busTrackerId.equals("0")){
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("busTrackerId", busTrackerId);
            param.put("driverId", userId);
            param.put("latitude", String.valueOf(latitude));
            param.put("longitude", String.valueOf(longitude));
            param.put("isArriving", isArriving);
            param.put("userName", loginUserName);
            param.put("password", loginPassword);

            Call<String> callStopBus = apiService.stopBus(param);
            callStopBus.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    progressDialog.dismiss();

                    try {
                        String stopBusResponse = response.body();

                        // Only an exact "success" clears the saved trip, flips isBusStarted and
                        // stops the location service. Any other body keeps the trip running.
                        if ( stopBusResponse != null && stopBusResponse.equals("success")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("BusDriverPreferences", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("isBusStarted", false);
                            editor.putString("busTrackerId", "");
                            editor.commit();
                            isBusStarted = false;

                            imgStart.setEnabled(true);
                            spBusNO.setEnabled(true);
                            spRoute.setEnabled(true);

                            imgStop.setEnabled(false);
                            imgStart.setImageResource(R.mipmap.start_enabled);
                            imgStop.setImageResource(R.mipmap.stop_disabled);
                            stopService(new Intent(Act_Home.this, ServiceUpdateBusLocation.class));
                        } else {
                            // Undoes the stopped look that the confirm dialog set before the call.
                            showTripRunning();
                        }
                    } catch ( Exception e) {
                        Toast.makeText(getApplicationContext(), "Internal server error..\nPlease try again..", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network failure also leaves the trip running on the device, and the
                    // controls are locked again.
                    progressDialog.dismiss();
                    showTripRunning();
                    Toast.makeText(getApplicationContext(), "Internal server error..\nPlease try again..", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // With no trip to stop, the dialog closes at once and the controls go back to the
            // stopped state.
            progressDialog.dismiss();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgStart.setEnabled(true);
                    spBusNO.setEnabled(true);
                    spRoute.setEnabled(true);

                    imgStop.setEnabled(false);
                    imgStart.setImageResource(R.mipmap.start_enabled);
                    imgStop.setImageResource(R.mipmap.stop_disabled);
                }
            });
        }
    }

    /** The stop dialog shows the trip as stopped at once; a stop the server did not take shows it running again. */
    private void showTripRunning() {
        imgStart.setEnabled(false);
        spBusNO.setEnabled(false);
        spRoute.setEnabled(false);

        imgStop.setEnabled(true);
        imgStart.setImageResource(R.mipmap.start_disabled);
        imgStop.setImageResource(R.mipmap.stop_enabled);
    }

    /**
     * Posts the login, organisation and branch IDs. The response list goes to parseBusDetails. A
     * failure only closes the progress dialog, and the spinner keeps its placeholder.
     */
    public void getBusRouteDetails() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage("Wait while loading..!!");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String,String> map = new HashMap<String, String>();
        map.put("userId", userId);
        map.put("userName", loginUserName);
        map.put("password", loginPassword);
        map.put("orgId", orgId);
        map.put("branchId", branchId);

        Call<ArrayList<BusDetails>> callGetBusDetails = apiService.getBusRouteDetails(map);
        callGetBusDetails.enqueue(new Callback<ArrayList<BusDetails>>() {
            @Override
            public void onResponse(Call<ArrayList<BusDetails>> call, Response<ArrayList<BusDetails>> response) {
                progressDialog.dismiss();
                // body() is null on an unsuccessful HTTP status, and parseBusDetails ignores a
                // null list.
                ArrayList<BusDetails> arrayList = response.body();
                parseBusDetails(arrayList);
            }

            @Override
            public void onFailure(Call<ArrayList<BusDetails>> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds the bus list with its placeholder first. When a trip is running it locks the
     * controls and reselects the saved journey type and bus. A null or empty list changes nothing.
     */
    public void parseBusDetails(ArrayList<BusDetails> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            arrayAdapterBusDetails.clear();
            arrayAdapterBusDetails.add(new BusDetails("","Select Bus"));
            arrayAdapterBusDetails.addAll(arrayList);
            spBusNO.setAdapter(arrayAdapterBusDetails);

            // This is where a trip restored from preferences gets its locked controls back, once
            // the bus list has arrived.
            if ( isBusStarted ) {
                imgStart.setEnabled(false);
                spBusNO.setEnabled(false);
                spRoute.setEnabled(false);

                imgStop.setEnabled(true);
                imgStart.setImageResource(R.mipmap.start_disabled);
                imgStop.setImageResource(R.mipmap.stop_enabled);

                // Restores the saved journey position without animation. It fires the journey
                // listener, which writes the same stored values back.
                spToFrom.setSelection(journyTypeSelectedPos, false);

                // Selecting the saved bus fires the bus listener, which rebuilds the routes and
                // selects the saved route. Example: busId "12" matching item 3 selects position 3.
                for ( int i = 0; i < arrayAdapterBusDetails.getCount(); i++ ) {
                    BusDetails busDetails = arrayAdapterBusDetails.getItem(i);
                    String fldBusId = busDetails.getFld_bus_id();

                    // Index 0 is the placeholder with an empty ID. It matches only when the saved
                    // busId is also empty.
                    if( fldBusId != null && fldBusId.trim().equalsIgnoreCase(busId.trim()) ) {
                        spBusNO.setSelection(i, false);
                        spBusNO.setEnabled(false);
                        return;
                    }
                }
            } else {
                imgStart.setEnabled(true);
                spBusNO.setEnabled(true);
                spRoute.setEnabled(true);

                imgStop.setEnabled(false);
                imgStart.setImageResource(R.mipmap.start_enabled);
                imgStop.setImageResource(R.mipmap.stop_disabled);
            }
        }
    }

    /**
     * Asks for fine location when it is missing. Otherwise it goes straight to the GPS check. The
     * answer to the request arrives in onRequestPermissionsResult.
     */
    public void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, PERMISSIONS_LOCATION, REQUEST_ID_LOCATION_PERMISSIONS);
        } else {
            checkGpsEnable();
        }
    }

    //region onRequestPermissionsResult()
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled here. Any other code goes to the superclass.
        if (requestCode == REQUEST_ID_LOCATION_PERMISSIONS) {
            // Stays true when the results array is empty (a cancelled request), so the GPS check
            // and init still run, and init then returns early for lack of permission.
            boolean isAllPermissionOk = true;
            for (int index = 0; index < permissions.length; index++) {
                String permission = permissions[index];
                boolean showRationale;

                // On a denial, whether a rationale is allowed decides which dialog appears. Before
                // API 23 it is always the settings dialog.
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permission);
                    } else {
                        showRationale = false;
                    }

                    // No rationale allowed usually means the user chose not to be asked again, so
                    // the only way forward is the app's settings page.
                    if (!showRationale) {
                        dialogOpenSetting();
                    } else {
                        switch (permission) {
                            case Manifest.permission.ACCESS_FINE_LOCATION: {
                                dialogDescription(REQUEST_ID_LOCATION_PERMISSIONS, PERMISSIONS_LOCATION);
                            }
                        }
                    }
                    isAllPermissionOk = false;
                }
            }
            // Each denial blocks this branch, so init runs only after every requested permission
            // is granted.
            if (isAllPermissionOk) {
                checkGpsEnable();
                init();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion

    //region  dialogDescription()
    protected void dialogDescription(final int requestid, final String[] permisions) {
        // The title becomes specific only for the location request code. Any other code keeps the
        // generic title.
        String title = "Permission Denied";

        if (requestid == REQUEST_ID_LOCATION_PERMISSIONS) {
            title = "Location Permission Denied";
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("Without location permission the app is unable to use further.\nAre you sure you want to deny this permission? ")
                .setCancelable(false)
                .setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Asks again with the same code, so the answer comes back through
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(mActivity, permisions, requestid);
                    }
                })
                .setNegativeButton("I'M SURE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Refusing ends the activity and kills the process, so the app does not
                        // run without location.
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                })
                .show();
    }
    //endregion

    //region open setting dialog
    protected void dialogOpenSetting() {
        // A second denial while the dialog is showing does not open another one on top.
        if (settingDialog == null || !settingDialog.isShowing()) {
            settingDialog = new AlertDialog.Builder(this)
                    .setTitle("Allow all Permissions First")
                    .setMessage("To continue using application please allow all permissions.\nTap Setting > Permissions")
                    .setCancelable(false)
                    .setPositiveButton("SETTING", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings. The return is
                            // handled in onActivityResult under REQUEST_PERMISSION_SETTING.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_PERMISSION_SETTING);

                        }
                    })
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Same hard exit as the rationale dialog: the activity finishes, then
                            // the process is killed.
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    }).show();
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // After a return from settings the permission check runs again, and init runs whatever
            // the outcome. Other request codes are ignored here.
            if (requestCode == REQUEST_PERMISSION_SETTING) {
                checkPermissions();
                init();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back always goes through a confirmation dialog first.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    public void onBack() {
        new AlertDialog.Builder(this).setMessage("Are you sure you want to exit?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The superclass method is called directly, so this handler is not
                        // re-entered and the default back action finishes the activity.
                        Act_Home.super.onBackPressed();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
