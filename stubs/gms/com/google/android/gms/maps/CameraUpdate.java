// Stand-in for Google Maps (stubs/gms): only the members the app calls.
package com.google.android.gms.maps;

/** A camera move; with no renderer here there is nothing to apply it to. */
public final class CameraUpdate {
}
