// Stand-in for the Renvotro camera launcher (the library is not served here): the builder ListCaptureAdapter calls; launchCamera() opens the capture screen for result.
package com.renvotro.renvotroCamera.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.renvotro.renvotroCamera.internal.ui.CaptureActivity;

public class RenvotroCamera {
    private final Activity activity;
    private final int requestCode;
    private final Bundle options = new Bundle();

    public RenvotroCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public RenvotroCamera setShowPicker(boolean showPicker) {
        options.putBoolean("showPicker", showPicker);
        return this;
    }

    public RenvotroCamera setVideoFileSize(int size) {
        options.putInt("videoFileSize", size);
        return this;
    }

    public RenvotroCamera setMediaAction(int action) {
        options.putInt("mediaAction", action);
        return this;
    }

    public RenvotroCamera setMaxPic(int max) {
        options.putInt("maxPic", max);
        return this;
    }

    public RenvotroCamera setNbPic(int nb) {
        options.putInt("nbPic", nb);
        return this;
    }

    public RenvotroCamera enableImageCropping(boolean enabled) {
        options.putBoolean("imageCropping", enabled);
        return this;
    }

    public void launchCamera() {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class).putExtras(options), requestCode);
    }
}
