// Stand-in for the Places PlacePicker (Places is not served here): opens the picker screen, reads the Place from its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.location.places.Place;

public class PlacePicker {
    public static final String EXTRA_PLACE = "place";

    public static class IntentBuilder {
        public Intent build(Activity activity) {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Place getPlace(Intent intent, Context context) {
        return getPlace(context, intent);
    }
}
