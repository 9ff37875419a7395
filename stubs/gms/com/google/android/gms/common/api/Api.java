// Stand-in for Google Play services (stubs/gms): only the members the app calls.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can be built with, such as LocationServices.API. */
public final class Api {
}
