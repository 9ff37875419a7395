/*
 * Static server base URL; Act_Login builds its Retrofit client on it.
 */
package com.ixvavex.busdriver;

public class Class_Global {
    public static String BASE_URL = "https://erp.example/busapp/index.php/Mobile_app_driver/";

}
