/*
 * Retrofit service interface for the server: each method POSTs the given map as form-encoded
 * fields to the named path relative to the Retrofit base URL. Each returns an unexecuted Call that
 * the caller must execute or enqueue. Response bodies go through the converter of the Retrofit
 * instance that created the interface, such as the lenient Gson one in the location service.
 */
package com.ixvavex.busdriver.utils;

import com.ixvavex.busdriver.model.BusDetails;
import com.ixvavex.busdriver.model.Driver;
import com.ixvavex.busdriver.model.StartBusResponse;
import com.ixvavex.busdriver.model.StopDetails;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitAPI {
    @FormUrlEncoded
    @POST("userLogin")
    Call<Driver> userLogin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("changePassword")
    Call<String> changePassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getBusRouteDetails")
    Call<ArrayList<BusDetails>> getBusRouteDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("startBus")
    Call<StartBusResponse> startBus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("stopBus")
    Call<String> stopBus(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateBusLocation")
    Call<String> updateBusLocation(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateMobileInfo")
    Call<String> updateMobileInfo(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getBusStops")
    Call<ArrayList<StopDetails>> getBusStops(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addBusStops")
    Call<String> addBusStops(@FieldMap Map<String, String> params);

}
