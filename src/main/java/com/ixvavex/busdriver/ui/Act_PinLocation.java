/*
 * Lets a driver view a route's bus stops on a map, add or drag stop markers, and send the full set
 * back to the server. On startup, init reads the stored ids and, if online, fetches existing
 * stops. Those stops become markers once both the map and the response have arrived, in either
 * order. Stops added through the dialog join the same markerArrayList. The pin button then
 * serializes every marker's current title and position and posts them, closing the screen when the
 * server answers "success".
 */
package com.ixvavex.busdriver.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.ixvavex.busdriver.Class_Global;
import com.ixvavex.busdriver.R;
import com.ixvavex.busdriver.model.MarkerObject;
import com.ixvavex.busdriver.model.StopDetails;
import com.ixvavex.busdriver.utils.Class_ConnectionDetector;
import com.ixvavex.busdriver.utils.RetrofitAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Act_PinLocation extends AppCompatActivity implements OnMapReadyCallback {

    MapView mapView;
    private GoogleMap mGoogleMap;

    /**
     * Holds every marker shown, both fetched stops (tagged with their server id) and stops added
     * here (tagged with an empty id); addBusStops sends all of them.
     */
    ArrayList<MarkerObject> markerArrayList = new ArrayList<>();

    /**
     * Taken from the intent extras and used as the camera centre and as the drop point for new
     * stops; both stay 0.0 when no extras are passed.
     */
    double currentLatitude, currentLongitude;

    // Connection detector.
    Class_ConnectionDetector cd;

    /**
     * Shared by the add-stop listeners, which dismiss whichever dialog was stored last; it is
     * assigned before show(), so it is already set by the time a button inside it can be tapped.
     */
    AlertDialog alertDialog;

    Button btn_pin_location, btnAddMarker;

    /**
     * The org, branch and user ids come from preferences (empty string when absent); busId and
     * routeId come from the extras and stay null if the bundle lacks them.
     */
    String orgId, userId, branchId, busId, routeId;

    ArrayList<StopDetails> stopDetailsArrayList = new ArrayList<>();

    Gson gson = new GsonBuilder().setLenient().create(); // leniant to accept malformed JSON
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.w("Retro", message);
        }
    }).setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * Connect and read each wait up to five minutes, and the non-cancelable progress dialogs stay
     * on screen for that whole time until a callback fires.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES).addInterceptor(interceptor).build();


    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Class_Global.BASE_URL)
            .client(client)
           .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

    /**
     * Built once per activity instance from the field initializers above, which run before
     * onCreate.
     */
    RetrofitAPI apiService = retrofit.create(RetrofitAPI.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xml_pin_location);

        // The MapView must receive the activity's lifecycle calls (forwarded in the overrides
        // below) or the map will not render or release its resources.
        mapView = findViewById(R.id.map_pin_location);
        btn_pin_location = findViewById(R.id.btn_pin_location);
        btnAddMarker = findViewById(R.id.btnAddMarker);
        cd = new Class_ConnectionDetector(getApplicationContext());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentLatitude = bundle.getDouble("latitude");
            currentLongitude = bundle.getDouble("longitude");
            busId = bundle.getString("busId");
            routeId = bundle.getString("routeId");

        }
        // init may start the stop request before the map exists; addRouteMarkers copes with either
        // one finishing first.
        init();
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    /**
     * Reads the stored ids, wires the add-stop and submit buttons, then requests existing stops
     * once. Offline, only a toast is shown and the map starts with no stops.
     */
    public void init() {

        // Shared Preferences.
        SharedPreferences preferences = getSharedPreferences("BusDriverPreferences", MODE_PRIVATE);
        orgId = preferences.getString("orgId", "").trim();
        branchId = preferences.getString("branchId", "").trim();
        userId = preferences.getString("userId", "").trim();

        btnAddMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(Act_PinLocation.this);
                // Inflated with no parent because the AlertDialog supplies its own container when
                // setView is called.
                View promptsView = li.inflate(R.layout.custom_alert, null);

                try {
                    final EditText etStopName = promptsView.findViewById(R.id.etStopName);
                    final Button btnSubmit = promptsView.findViewById(R.id.btnSubmit);
                    ImageView imageView_close = promptsView.findViewById(R.id.imageView_close);

                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name keeps the dialog open with a toast. A name is accepted
                            // only after the map is ready, since the marker needs mGoogleMap.
                            if (etStopName.getText().toString().isEmpty()) {
                                Toast.makeText(Act_PinLocation.this, "Please Enter Stop Name.!", Toast.LENGTH_SHORT).show();
                            } else if (mGoogleMap != null) {
                                // Until the map is ready the dialog stays open with the name.
                                LatLng latLng = new LatLng(currentLatitude, currentLongitude);
                                // Zoom level 13 matches the initial camera set in onMapReady.
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));

                                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(etStopName.getText().toString())
                                        .snippet("Long press and move the marker if needed.")
                                        .draggable(true));

                                // An empty stop id marks a stop that has no server id yet, unlike
                                // the fetched ones.
                                markerArrayList.add(new MarkerObject(marker,""));
                                alertDialog.dismiss();
                            }
                        }
                    });

                    imageView_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                } catch (Exception e) {
                    // If the view lookups fail, the error is only printed and the dialog below is
                    // still built and shown.
                    e.printStackTrace();
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Act_PinLocation.this);

                alertDialogBuilder.setView(promptsView);

                alertDialog = alertDialogBuilder.create();
                // A transparent window background lets the custom layout's own shape show through.
                // Clearing the focus flags lets the EditText take focus and raise the soft
                // keyboard.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertDialog.show();
            }
        });

        btn_pin_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no markers, tapping does nothing and no request or message is issued.
                if (markerArrayList.size() > 0)
                    addBusStops();
            }
        });

        //available bus stops
        if (cd.isConnectingToInternet())
            getBusStops();
        else
            Toast.makeText(Act_PinLocation.this, "Please Check Your Internet Connection.!", Toast.LENGTH_SHORT).show();


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that the add-stop dialog and addRouteMarkers can place markers; both do
        // nothing while it is null.
        mGoogleMap = googleMap;

        // For zooming automatically to the location of the marker
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 13));


        /*auto focus end*/
        mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDrag(Marker marker) {
                Log.d("Marker", "Dragging");
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The dropped position stays on the Marker itself, and addBusStops reads it from
                // there at submit time.
                LatLng markerLocation = marker.getPosition();
                Log.d("Marker", "finished");
                marker.setPosition(markerLocation);

            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d("Marker", "Started");
            }
        });

        // Stops fetched before the map was ready get their markers now.
        if (stopDetailsArrayList != null)
            addRouteMarkers();
    }

    //For showing available stops
    public void getBusStops() {

        // The non-cancelable dialog blocks input until a callback or the catch block below
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Wait while loading..!!");
        dialog.setCancelable(false);
        dialog.show();

        try {

            HashMap<String, String> map = new HashMap<>();
            map.put("busId", busId);
            map.put("routeId", routeId);
            map.put("orgId", orgId);
            map.put("branchId", branchId);

            // Sends bus, route, org and branch ids. The server's list of stops drives the initial
            // markers.
            Call<ArrayList<StopDetails>> call = apiService.getBusStops(map);
            call.enqueue(new Callback<ArrayList<StopDetails>>() {
                @Override
                public void onResponse(Call<ArrayList<StopDetails>> call, Response<ArrayList<StopDetails>> response) {
                    dialog.dismiss();
                    try {

                        // Replaces the empty list set at construction. A null body throws at
                        // size() and ends in the catch, showing the generic toast.
                        stopDetailsArrayList = response.body();

                        if (stopDetailsArrayList.size() > 0)
                            addRouteMarkers();


                    } catch (Exception e) {
                        Toast.makeText(Act_PinLocation.this, "Something went wrong.!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<StopDetails>> call, Throwable t) {
                    // Hide the progress dialog if any error occur in fetching JSON.
                    dialog.dismiss();
                    Toast.makeText(Act_PinLocation.this, "Internal Server Error.!\nPlease Try Later.!", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (dialog.isShowing())
                dialog.dismiss();
        }

    }

    /**
     * Once onMapReady has set mGoogleMap, adds one draggable marker per fetched stop, in response
     * order, tagged with that stop's id.
     */
    public void addRouteMarkers() {
        // Called both from onResponse and from onMapReady. Whichever runs first finds no map or an
        // empty list and adds nothing, so each stop gets one marker.
        if (mGoogleMap == null)
            return;
        for (int i = 0; i < stopDetailsArrayList.size(); i++) {
            StopDetails stopDetails = stopDetailsArrayList.get(i);


            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(stopDetails.getFld_latitude(), stopDetails.getFld_longitude()))
                    .title(stopDetails.getFld_bus_stop_name())
                    .snippet("Long press and move the marker if needed.")
                    .draggable(true));

            // Keeps the server id with the marker so the stop can be sent back under the same id.
            MarkerObject markerObject = new MarkerObject(marker, stopDetails.getFld_bus_stop_Id());
            markerArrayList.add(markerObject);
        }
    }


    //For adding stops
    public void addBusStops() {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Wait while loading..!!");
        dialog.setCancelable(false);
        dialog.show();

        try {

            ArrayList<StopDetails> listStops = new ArrayList<>();

            // One entry per marker. For example, two fetched stops plus one added stop give three
            // entries, the third with an empty id.
            for (int i = 0; i < markerArrayList.size(); i++) {
                MarkerObject markerObject = markerArrayList.get(i);
                StopDetails stopDetails = new StopDetails();

                stopDetails.setFld_bus_stop_Id(markerObject.getFld_bus_stop_Id());
                // The name comes from the marker title, which is either the server's stop name or
                // the text typed in the dialog.
                stopDetails.setFld_bus_stop_name(markerObject.getMarker().getTitle());

                // Reads the live marker position, so any drags made since the marker was placed
                // are included.
                stopDetails.setFld_latitude(markerObject.getMarker().getPosition().latitude);
                stopDetails.setFld_longitude(markerObject.getMarker().getPosition().longitude);

                listStops.add(stopDetails);
            }

            // The TypeToken gives Gson the generic List type so the tree is a JSON array; a plain
            // Gson instance is used here, not the lenient one.
            JsonArray jsonArray = new Gson().toJsonTree(listStops, new TypeToken<List<StopDetails>>() {
            }.getType()).getAsJsonArray();

            Log.e("PinLocation", "jason array:::" + jsonArray.toString());

            HashMap<String, String> map = new HashMap<>();
            map.put("userId", userId);
            map.put("routeId", routeId);
            map.put("orgId", orgId);
            map.put("branchId", branchId);
            // The whole stop list goes as one JSON string alongside the ids in the same request
            // map.
            map.put("busStopsJson", jsonArray.toString());

            Call<String> call = apiService.addBusStops(map);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    dialog.dismiss();
                    try {
                        String stopServerResponse = response.body();

                        // Only the exact body "success" counts. A null body or any other text
                        // shows the error toast and leaves the markers in place for another try.
                        if (stopServerResponse != null && stopServerResponse.equals("success")) {
                            Toast.makeText(getApplicationContext(), "Stops added successfully.!", Toast.LENGTH_SHORT).show();
                            // Closing the screen on success returns to whichever activity opened
                            // it.
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Error in adding stops.!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Something went wrong.!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Hide the progress dialog if any error occur in fetching JSON.
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Internal server error..\nPlease try again..", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Guards against the dialog staying up if building the request throws before any
            // callback is queued.
            if (dialog.isShowing())
                dialog.dismiss();
        }

    }

}
