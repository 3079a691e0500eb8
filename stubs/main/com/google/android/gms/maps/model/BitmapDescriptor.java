// Stand-in for the Google Maps Android API's BitmapDescriptor (the real SDK needs Google Play services): a marker icon, which the stand-in does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
