/*
 * Login screen for a bus driver. It checks the entered username and password, then sends them with
 * a device description to the server through Retrofit. On success it saves the driver's ids and
 * credentials to SharedPreferences and opens Act_Home. onCreate wires the views in init and builds
 * the device string in getMobileInfo, so that string exists before any click can trigger login,
 * which reads it. The HTTP stack is built in field initializers and so exists before onCreate
 * runs. Server errors, empty replies and network failures each end with the progress dialog
 * dismissed and a toast.
 */
package com.ixvavex.busdriver.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvavex.busdriver.Class_Global;
import com.ixvavex.busdriver.R;
import com.ixvavex.busdriver.model.Driver;
import com.ixvavex.busdriver.utils.Class_ConnectionDetector;
import com.ixvavex.busdriver.utils.RetrofitAPI;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Act_Login extends AppCompatActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xml_login);
         init();
        getMobileInfo(this);
            }
    /**
     * Connection detector created in init; the login click does nothing at all when it reports no
     * connection.
     */
    Class_ConnectionDetector cd;
    EditText et_username,et_password;
    TextView tv_login,tv_forgot_password;
    /**
     * Trimmed copies of the input, set on each click and read later by login and by the success
     * callback.
     */
    String strUsername,strPassword;
    /**
     * Lenient Gson accepts slightly malformed JSON, such as unquoted names, that strict parsing
     * would reject.
     */
    Gson gson = new GsonBuilder().setLenient().create();
    // Request bodies carry the login password, so they are not logged
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor( new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.w("Retro", message);
        }
    }).setLevel(HttpLoggingInterceptor.Level.NONE);
    /**
     * Five-minute connect and read timeouts mean a stalled request keeps the non-cancelable
     * progress dialog up for minutes before onFailure runs.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5,TimeUnit.MINUTES)
            .addInterceptor(interceptor)
            .build();
    /**
     * Retrofit requires the base URL to end with a slash, which Class_Global.BASE_URL does;
     * endpoint paths from RetrofitAPI are resolved against it.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Class_Global.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();
    RetrofitAPI apiService =retrofit.create(RetrofitAPI.class);
    /**
     * Device description parts filled by getMobileInfo; each stays an empty string if its step
     * fails.
     */
    String mobile_info="", model = "", apk_version="",api_version="",sdk_version="";
    /**
     * Must run after setContentView, since findViewById returns null before the layout is set.
     */
    public void init(){
        cd = new Class_ConnectionDetector(getApplicationContext());
        et_username=findViewById(R.id.et_username);
        et_password=findViewById(R.id.et_password);
        tv_login=findViewById(R.id.tv_login);
        tv_forgot_password=findViewById(R.id.tv_forgot_password);
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline taps are ignored silently; no toast is shown.
                if(cd.isConnectingToInternet()) {
                    try {
                        strUsername = et_username.getText().toString().trim();
                        strPassword = et_password.getText().toString().trim();

                        // Because the input is trimmed first, a field of only spaces counts as
                        // empty.
                        if (strUsername.length() == 0) {
                            Toast.makeText(Act_Login.this, "Please Enter Username.!", Toast.LENGTH_SHORT).show();
                        } else if (strPassword.length() == 0) {

                            Toast.makeText(Act_Login.this, "Please Enter Password.!", Toast.LENGTH_SHORT).show();
                        } else {
                            login();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        tv_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    /**
     * Shows a blocking dialog, then posts the username, Base64 password and device info
     * asynchronously, and dismisses the dialog in whichever callback fires. The outer catch
     * dismisses it only when building or enqueuing the request throws.
     */
    public void login(){
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Wait while loading..!!");
        dialog.setCancelable(false);
        dialog.show();
        try {

            // Base64.DEFAULT ends the output with a newline, so trim drops it: "abc" encodes to
            // "YWJj\n" and is sent as "YWJj".
            String encodedPassword = Base64.encodeToString(strPassword.getBytes("UTF-8"), Base64.DEFAULT);
            if (encodedPassword != null) {
                encodedPassword = encodedPassword.trim();
            } else {
                encodedPassword = "";
            }
            HashMap<String,String> params = new HashMap<>();
            params.put("userName",strUsername);
            params.put("password",encodedPassword);
            params.put("mobile_info",mobile_info);
            // Retrofit runs these callbacks on the Android main thread, which lets them touch the
            // dialog, show toasts and start activities.
            apiService.userLogin(params).enqueue(new Callback<Driver>() {
                @Override
                public void onResponse(Call<Driver> call, Response<Driver> response) {
                    dialog.dismiss();
                    // A null body, which Retrofit returns for non-2xx replies, is shown as a
                    // server error.
                    if(response.body() != null){
                        try{
                            String status = response.body().getStatus();
                            String message = response.body().getMessage();
                            String driverId = response.body().getFld_driver_id();
                            if(status != null){
                                if(status.equals("success")){
                                    Toast.makeText(getApplicationContext(), "You have login successfully ", Toast.LENGTH_SHORT).show();

                                    // This copy is not trimmed, so the stored password keeps the
                                    // trailing newline that Base64.DEFAULT adds.
                                    String encodedPassword = Base64.encodeToString(strPassword.getBytes("UTF-8"), Base64.DEFAULT);

                                    SharedPreferences sp = getSharedPreferences("BusDriverPreferences", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("userId",driverId);
                                    editor.putString("driverName",response.body().getFld_driver_name());
                                    editor.putString("orgId",response.body().getFld_org_id());
                                    editor.putString("branchId",response.body().getFld_branch_id());
                                    editor.putString("driverName",response.body().getFld_driver_name());
                                    editor.putString("loginUserName",response.body().getFld_username());
                                    editor.putString("loginPassword",encodedPassword);
                                    editor.putBoolean("isLogin",true);
                                    // commit writes synchronously, so Act_Home can read these
                                    // values as soon as it starts.
                                    editor.commit();

                                    Intent i = new Intent(Act_Login.this, Act_Home.class);
                                    startActivity(i);
                                    // finish removes the login screen, so Back from Act_Home does
                                    // not return here.
                                    finish();
                                }else{
                                    Toast.makeText(Act_Login.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(Act_Login.this, "Internal Server Error.!\nPlease Try Later.!", Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(Act_Login.this, "Internal Server Error.!\nPlease Try Later.!", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(Act_Login.this, "Internal Server Error.!\nPlease Try Later.!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Driver> call, Throwable t) {
                    dialog.dismiss();
                    Toast.makeText(Act_Login.this, "Internal Server Error.!\nPlease Try Later.!", Toast.LENGTH_SHORT).show();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            if(dialog.isShowing())
                dialog.dismiss();
        }
    }
    /**
     * Builds a string like "MODEL_Maker M7#APK_1.2#API_28#OS_9", stores it in mobile_info and
     * returns it. Each part has its own try, so one failure leaves only that part empty.
     */
    public String getMobileInfo(Context context) {
        try {
            model = "MODEL_"+getDeviceName();
        }
            catch (Exception e){
                e.printStackTrace();
            }
        try {
            // getPackageInfo throws NameNotFoundException if the package lookup fails, in which
            // case the APK part stays empty.
            apk_version = "#APK_"+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            api_version = "#API_" + String.valueOf(android.os.Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sdk_version = "#OS_"+android.os.Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mobile_info = model+apk_version+api_version+sdk_version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobile_info;
    }
    /**
     * Avoids repeating the maker when the model already starts with it, checked case-sensitively.
     * Maker "Maker" with model "Maker 7" gives "Maker 7"; with model "M7" it gives "Maker M7".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

}
