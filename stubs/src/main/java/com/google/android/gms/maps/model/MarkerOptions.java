// Stand-in for Google Maps' MarkerOptions (Play services are not served here): a marker's position.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }
}
