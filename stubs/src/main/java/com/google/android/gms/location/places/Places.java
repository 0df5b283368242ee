// Stand-in for the Places API handles (Places is not served here): the two AddAnnonceFragment adds to its client.
package com.google.android.gms.location.places;

public class Places {
    public static final Object GEO_DATA_API = new Object();
    public static final Object PLACE_DETECTION_API = new Object();
}
