/*
 * Background service that reports the device position for a started bus trip. onStartCommand reads
 * a refresh interval in seconds from the BusDriverPreferences store and runs updateBusLocation on
 * a Timer thread at that fixed rate. Each tick takes coordinates from the Google-API location
 * helper or the GPS tracker, rereads trip and login state from the same preferences, and posts
 * them through the Retrofit client built in the field initialisers.
 */
package com.ixvavex.busdriver.utils;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvavex.busdriver.Class_Global;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceUpdateBusLocation extends Service{

    /**
     * Only one timer is kept, and a repeated start cancels the old one before scheduling a new
     * one.
     */
    Timer refreshTimer;
    private int refreshTime;

    Gson gson = new GsonBuilder()
            .setLenient()
            .create();

    /**
     * Logs request and response headers, not bodies, at warning level under the tag Retro.
     */
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.w("Retro",message);
        }
    }).setLevel(HttpLoggingInterceptor.Level.HEADERS);

    /**
     * With these timeouts a stalled call can take up to five minutes per phase before onFailure
     * runs.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .addInterceptor(interceptor)
            .build();

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Class_Global.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();
    RetrofitAPI apiService = retrofit.create(RetrofitAPI.class);

    public GetLocationUsingGoogleApi getLocationUsingGoogleApi;
    public GPSTracker gpsTracker;

    /**
     * Kept between ticks, so the last known coordinates are reused when neither source gives a new
     * fix.
     */
    double latitude,longitude;
    Class_ConnectionDetector cd;
    String userId="";
    String loginUserName="";
    String loginPassword;
    String busId;
    String routeId;
    String isArriving;
    boolean isBusStarted=false;
    String busTrackerId="";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences=getSharedPreferences("BusDriverPreferences",MODE_PRIVATE);
        // Seconds between updates, so 10 gives a period of 10000 ms with the first run at once.
        // The default 0 schedules no timer.
        refreshTime=preferences.getInt("refreshTime",0);
        if(refreshTime>0) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                                                 @Override
                                                 public void run() {
                                                     updateBusLocation();
                                                 }
                                             },
                    0, (refreshTime*1000));
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and rereads the interval.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this cancel the timer thread would keep posting locations after the service
        // ends.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Runs on the Timer thread. On the first tick both helpers are still null, so they are only
     * created and latitude stays 0, and nothing is posted until a later tick.
     */
    public void updateBusLocation(){
        if(getLocationUsingGoogleApi!=null && getLocationUsingGoogleApi.canGetLocation() && getLocationUsingGoogleApi.getLocation()!=null) {
            latitude = getLocationUsingGoogleApi.getLocation().getLatitude();
            longitude = getLocationUsingGoogleApi.getLocation().getLongitude();
        }
        else {
            getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(ServiceUpdateBusLocation.this, null);
        }
        // Fall back to the GPS tracker when no location is known yet
        if(latitude==0 || longitude==0){
            if(gpsTracker!=null && gpsTracker.canGetLocation) {
                latitude = gpsTracker.getLatitude();
                longitude = gpsTracker.getLongitude();
            }
            else {
                gpsTracker=new GPSTracker(ServiceUpdateBusLocation.this);
            }
        }
        // Trip state is reread on every tick, so values saved to preferences, such as the bus
        // being stopped, take effect without restarting the service.
        SharedPreferences preferences=getSharedPreferences("BusDriverPreferences",MODE_PRIVATE);
        userId=preferences.getString("userId","");
        loginUserName=preferences.getString("loginUserName","");
        loginPassword=preferences.getString("loginPassword","").trim();
        busId=preferences.getString("busId","");
        routeId=preferences.getString("routeId","");
        isBusStarted=preferences.getBoolean("isBusStarted",false);
        busTrackerId=preferences.getString("busTrackerId","");
        isArriving=preferences.getString("isArriving","");
        // A tracker id of "" or "0" counts as no active trip.
        if(isBusStarted && !busTrackerId.equals("") && !busTrackerId.equals("0")){
            if(latitude!=0 && longitude!=0) {
                Map<String,String> params=new HashMap<>();
                params.put("driverId",userId);
                params.put("busId",busId);
                params.put("routeId",routeId);
                params.put("busTrackerId",busTrackerId);
                params.put("latitude",String.valueOf(latitude));
                params.put("longitude",String.valueOf(longitude));
                params.put("isArriving",isArriving);
                params.put("userName",loginUserName);
                params.put("password",loginPassword);
                Call<String> callUpdateBusLocation=apiService.updateBusLocation(params);
                callUpdateBusLocation.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Retrofit on Android delivers this callback on the main thread, so a
                        // Toast can be shown. It repeats on every tick while calls keep failing.
                        Toast.makeText(getApplicationContext(),"Internal server error..\nPlease try again..",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
